/*
 * Checks that an ES-APPS.ZIP release is unpacked into EMSHandler.ES_APPS_DIR, and that a later
 * release replaces the extracted app.txt. The zip helper builds each archive from app.txt, which
 * holds the marker text, plus notes.txt, which holds padding bytes. Padding of 0 or 500 bytes
 * makes the two releases differ in size.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsAppsTest {

	@Test
	public void newAppsArchiveReleaseReplacesTheApps() throws Exception {
		EmsRun run = new EmsRun();
		run.ems.files.put("ES-APPS.ZIP", zip("one", 0));
		run.host.start();
		run.update(1);
		assertEquals("one", new String(Files.readAllBytes(new File(EMSHandler.ES_APPS_DIR, "app.txt").toPath())));
		// a new release (second in the list), larger than the first
		run.ems.files.clear();
		run.ems.files.put("readme.txt", new byte[1]);
		run.ems.files.put("ES-APPS.ZIP", zip("two", 500));
		// Waits for the second solicit, the one that offers the replacement archive.
		run.update(2);
		assertEquals("two", new String(Files.readAllBytes(new File(EMSHandler.ES_APPS_DIR, "app.txt").toPath())));
	}

	private static byte[] zip(String text, int padding) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("app.txt"));
		zip.write(text.getBytes());
		zip.putNextEntry(new ZipEntry("notes.txt"));
		byte[] pad = new byte[padding];
		// A fixed seed keeps the archive size the same on every run. Random bytes barely compress,
		// so 500 of them reliably make this archive larger than the one with no padding.
		new Random(1).nextBytes(pad);
		zip.write(pad);
		zip.close();
		return bytes.toByteArray();
	}
}
