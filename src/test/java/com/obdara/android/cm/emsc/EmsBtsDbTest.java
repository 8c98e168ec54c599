/*
 * Builds a one-row SQLite bts table and serves it as the BTS.DB release. The update is triggered
 * by connecting the charger rather than by the EMS update action. The test then reads the applied
 * database back through BtsDbAdapter. For lac 101 and cid 2002, getBusyHours should return the
 * single 1700 to 1900 window, with the text flag "Y" read as true.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.obdara.android.cm.BtsData;
import com.obdara.android.cm.BtsDbAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsBtsDbTest {

	@Test
	public void btsDbReleaseIsDownloadedThenGivesTheBusyHours() throws Exception {
		EmsRun run = new EmsRun();
		// The temp file is deleted at once, so openOrCreateDatabase makes a fresh database at a
		// unique path.
		File file = File.createTempFile("bts", ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table bts (lac integer, cid integer, base_id integer, sid integer, nid integer, start_time integer, end_time integer, wimax_flag text)");
		// base_id, sid and nid are fixed at 0. Only lac, cid, the two times and the flag take part
		// in the lookup below.
		db.execSQL("insert into bts values (?, ?, 0, 0, 0, ?, ?, ?)", new Object[] {101, 2002, 1700, 1900, "Y"});
		db.close();
		run.ems.files.put("BTS.DB", Files.readAllBytes(file.toPath()));
		file.delete();
		run.host.start();
		// The charger broadcast starts the EMS check, as AndroidHost.start also relies on.
		// run(1000) and awaitSolicits then let the download finish.
		run.host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		run.host.run(1000);
		run.awaitSolicits(1);
		assertTrue(EmsRun.emsLog().contains("bts.db was downloaded and applied"));
		BtsData[] hours = new BtsDbAdapter(run.host.app).getBusyHours(101, 2002);
		assertEquals(1, hours.length);
		assertEquals(1700, hours[0].startTime);
		assertEquals(1900, hours[0].endTime);
		assertTrue(hours[0].wimaxFlag);
	}
}
