/*
 * Has the EMS server drop the EULA.TXT download during the first update, then serve it normally at
 * the second. The text arriving then shows that a lost download is not treated as done.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsEulaTest {

	@Test
	public void eulaLostToTheNetworkIsFetchedAtTheNextSolicit() throws Exception {
		EmsRun run = new EmsRun();
		run.ems.files.put("EULA.TXT", "New terms".getBytes());
		// Listing the name in dropped makes the server lose this file's transfer.
		run.ems.dropped.add("EULA.TXT");
		run.host.start();
		run.update(1);
		run.ems.dropped.clear();
		run.update(2);
		assertEquals("New terms", new String(Files.readAllBytes(new File(run.host.app.getFilesDir(), "EULA.TXT").toPath())));
	}
}
