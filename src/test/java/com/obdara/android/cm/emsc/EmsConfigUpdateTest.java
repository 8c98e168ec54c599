/*
 * Checks a CONFIG.XML release. A well-formed one is written to files/config.xml, is visible
 * through ConfigXmlParser, and is recorded in the "prefs" preferences. It also changes the update
 * interval the service uses for its next solicit. A malformed one leaves the file, the parser and
 * the preference untouched.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsConfigUpdateTest {

	@Test
	public void configReleaseIsSavedAndReloadedByTheService() throws Exception {
		EmsRun run = new EmsRun();
		String config = run.config("<ems_update_interval_h>1</ems_update_interval_h>");
		run.ems.files.put("CONFIG.XML", config.getBytes());
		run.host.start();
		run.update(1);
		assertEquals(config, new String(Files.readAllBytes(new File(run.host.app.getFilesDir(), "config.xml").toPath())));
		// A default of 24 is passed, so reading 1 proves the new file was parsed rather than
		// falling back.
		assertEquals(1, ConfigXmlParser.getConfigXmlParser(run.host.app).itemInt("ems_update_interval_h", 24));
		assertEquals("11", run.host.app.getSharedPreferences("prefs", 0).getString("CONFIG.XML", null));
		// ACTION_RELOAD_CONFIG made the service take the new interval: the next solicit comes in an hour
		run.host.run(59 * 60 * 1000);
		assertEquals(1, run.ems.solicits.size());
		run.host.run(60 * 1000);
		run.awaitSolicits(2);
		assertEquals(2, run.ems.solicits.size());
	}

	@Test
	public void invalidConfigReleaseIsNeitherSavedNorApplied() throws Exception {
		EmsRun run = new EmsRun();
		// Removing </config> leaves the XML unclosed, so the release fails validation.
		run.ems.files.put("CONFIG.XML", run.config("<unsaved_item>1</unsaved_item>").replace("</config>", "").getBytes());
		run.host.start();
		run.update(1);
		// The file still holds exactly what the EmsRun constructor wrote.
		assertEquals(run.config(""), new String(Files.readAllBytes(new File(run.host.app.getFilesDir(), "config.xml").toPath())));
		// With no default given, a missing item reads as 0.
		assertEquals(0, ConfigXmlParser.getConfigXmlParser(run.host.app).itemInt("unsaved_item"));
		assertEquals(null, run.host.app.getSharedPreferences("prefs", 0).getString("CONFIG.XML", null));
	}
}
