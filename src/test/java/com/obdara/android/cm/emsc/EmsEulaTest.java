package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
		run.ems.dropped.add("EULA.TXT");
		run.host.start();
		run.host.broadcast(new Intent("com.obdara.cm.ACTION_EMS_UPDATE"));
		run.host.run(1000);
		run.awaitSolicits(1);
		run.ems.dropped.clear();
		run.host.broadcast(new Intent("com.obdara.cm.ACTION_EMS_UPDATE"));
		run.host.run(1000);
		run.awaitSolicits(2);
		assertEquals("New terms", new String(Files.readAllBytes(new File(run.host.app.getFilesDir(), "EULA.TXT").toPath())));
	}
}
