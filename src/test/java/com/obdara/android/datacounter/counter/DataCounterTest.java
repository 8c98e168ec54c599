/*
 * Drives DataCounter against a folder laid out as /sys/class/net under the cache directory.
 * Interface folders are moved in and out whole, and the counter files are rewritten atomically. It
 * checks the running totals, the totals reloaded by a fresh DataCounter, and the hourly upload of
 * the encrypted log database to CounterReportServer. It also checks cell extra info, a persister
 * store with a newer schema version, and encryption of non-ASCII values. The helpers up, down and
 * counts use the fields net and dc, so they work only after the first test has set them. Every
 * helper waits in real time, because polls run on the app's threads.
 */
package com.obdara.android.datacounter.counter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.Utils;
import com.obdara.android.datacounter.logdb.DataCounterDb;
import com.obdara.android.datacounter.persistence.StatsPersister;

import host.AndroidHost;
import host.CounterReportServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The data counter as EulaAnswered starts it (config statistics=1), reading a folder laid out as
 * /sys/class/net: interfaces appear and vanish (its FileObserver polls), Wi-Fi broadcasts poll.
 */
@RunWith(RobolectricTestRunner.class)
public class DataCounterTest {
	/**
	 * The log database is opened directly here for row counts and to read back one value.
	 */
	private static final String LOG_DB = "/data/data/com.obdara.android.cm/databases/DataCounterLogDb.db";
	/**
	 * up and down move the interfaces in this order.
	 */
	private static final String[] IFS = { "wlan0", "rmnet0" };
	private File net;
	/**
	 * Set from UpdaterService.dc after start. AndroidHost clears it, so each host makes its own
	 * counter.
	 */
	private DataCounter dc;

	@Test
	public void countsWifiAndCellularPersistsTotalsAndUploadsTheLog() throws Exception {
		AndroidHost host = new AndroidHost();
		CounterReportServer server = new CounterReportServer();
		net = new File(host.app.getCacheDir(), "sys/class/net");
		net.mkdirs();
		// Must be set before start, since the counter is made during start and reads interface
		// folders under this prefix.
		DataCounter.NetDirectoryPrefix = net.getPath() + "/";
		// A one-hour counter interval means each run(60 min) below reaches one report time.
		host.config("<config><statistics>1</statistics><counter_update_interval_h>1</counter_update_interval_h>"
				+ "<counter_report_url>" + server.url() + "</counter_report_url></config>");
		host.start();
		dc = UpdaterService.dc;
		final CountInterface wifi = counter(dc, "wlan0", WifiCountInterface.class);
		final CountInterface gsm = counter(dc, "rmnet0", GsmCountInterface.class);

		// Worked numbers: wlan0 comes up at rx 1000 and tx 100, then reads 4000 and 300, giving
		// 3000 and 200. rmnet0 goes from 5000 and 500 to 9000 and 800, giving 4000 and 300. Totals
		// count only what was added since the interface came up.
		up(1000, 100, 5000, 500);
		counts(net, 4000, 300, 9000, 800);
		// A Wi-Fi broadcast makes the counter poll the files now instead of waiting.
		host.broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		await(() -> wifi.getTotalRx() == 3000 && wifi.getTotalTx() == 200 && gsm.getTotalRx() == 4000 && gsm.getTotalTx() == 300);
		assertEquals(3000, wifi.getTotalRx());
		assertEquals(200, wifi.getTotalTx());
		assertEquals(4000, gsm.getTotalRx());
		assertEquals(300, gsm.getTotalTx());

		// Each cycle takes both interfaces down and back up, at new starting values with no
		// traffic in between. The totals stay as above while events build up. The loop stops at
		// 100 log rows or after 19 cycles.
		for (int i = 1; i < 20 && rows() < 100; i++) {
			down();
			up(4000 + i * 100, 300 + i * 10, 9000 + i * 100, 800 + i * 10);
		}
		down();
		// A second DataCounter on the same app loads the totals that the first one persisted.
		DataCounter fresh = new DataCounter(host.app, null);
		CountInterface readBack = counter(fresh, "rmnet0", GsmCountInterface.class);
		assertEquals(gsm.getTotalRx(), readBack.getTotalRx());
		assertEquals(gsm.getTotalTx(), readBack.getTotalTx());

		// stopped, it sends nothing; started again, it sends once
		dc.stopReceiving();
		host.run(60 * 60 * 1000);
		// After an hour with receiving stopped, the log still holds its rows.
		assertTrue(rows() >= 100);
		dc.startReceiving();
		host.run(60 * 60 * 1000);
		await(() -> !server.files.isEmpty());
		assertEquals(1, server.files.size());
		// The id is the ANDROID_ID that AndroidHost sets.
		assertTrue(server.queries.get(0).startsWith("id=0123456789abcdef&"));
		File sent = new File(host.app.getCacheDir(), "sent.db");
		// The upload is the raw database file, so writing it out lets SQLite open it.
		Files.write(sent.toPath(), server.files.get(0));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(sent.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertTrue(DatabaseUtils.queryNumEntries(db, "DataCounterLog") >= 100);
		// The earliest RXINFO for each interface carries the first cycle's totals: 3000 for wlan0
		// and 4000 for rmnet0.
		assertEquals("rx:3000", value(db, "wlan0"));
		assertEquals("rx:4000", value(db, "rmnet0"));
		db.close();
		server.stop();

		// a cell of the other kind adds nothing to a cellular counter's extra info
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setCellLocation(new GsmCellLocation());
		// rmnet0 has both a GSM and a CDMA counter, so counter() picks the right one by class.
		assertFalse(counter(dc, "rmnet0", CdmaCountInterface.class).extraInfo().contains("base_id"));
		tm.setCellLocation(new CdmaCellLocation());
		assertFalse(gsm.extraInfo().contains("lac"));
	}

	/** A counter store left by a newer version fails to open, and the next open still gets its turn. */
	@Test
	public void aStoreThatFailsToOpenHoldsUpNoLaterOpen() throws Exception {
		AndroidHost host = new AndroidHost();
		SQLiteDatabase db = host.app.openOrCreateDatabase("DataCounterPersisterDb.db", 0, null);
		// The version is raised above what the persister opens, so its open fails.
		db.setVersion(10);
		db.close();
		// Each load runs on its own thread and gets 5 s. If the first failed open left a lock
		// held, the second thread would still be alive.
		for (int i = 0; i < 2; i++) {
			// The RuntimeException from the failed open is swallowed, so only a hang fails the
			// test.
			Thread load = new Thread(() -> {
				try {
					StatsPersister.loadLastData("GSM", host.app);
				} catch (RuntimeException e) {
				}
			});
			load.start();
			load.join(5000);
			assertFalse(load.isAlive());
		}
	}

	/** A network name with an accent is logged encrypted like any other value, not blank. */
	@Test
	public void aValueWithAnAccentIsLoggedEncrypted() {
		AndroidHost host = new AndroidHost();
		DataCounterDb log = new DataCounterDb(host.app);
		log.open("wlan0");
		log.createEntry("WIFISSID", "\"Caf\u00e9\"");
		log.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(LOG_DB, null, SQLiteDatabase.OPEN_READONLY);
		String v = DatabaseUtils.stringForQuery(db, "select dc_value from DataCounterLog where dc_event = 'WIFISSID'", null);
		db.close();
		// Stored values carry one leading character before the ciphertext, which substring(1)
		// strips before decrypting.
		assertEquals("\"Caf\u00e9\"", Utils.Crypt.getInstance().decrypt(v.substring(1)));
	}

	/**
	 * Matches on both interface name and counter class. Returns null if no counter fits, and the
	 * callers then fail on that null.
	 */
	private static CountInterface counter(DataCounter counter, String ifName, Class<?> type) {
		for (CountInterface c : counter.counters) {
			if (c.getIfName().equals(ifName) && type.isInstance(c)) {
				return c;
			}
		}
		return null;
	}

	/** Brings wlan0 and rmnet0 up, each folder whole, as the kernel adds an interface. */
	private void up(long wRx, long wTx, long cRx, long cTx) throws Exception {
		// staged sits beside net on the same filesystem, which ATOMIC_MOVE needs. The FileObserver
		// then sees each interface arrive with its statistics already in place.
		File staged = new File(net.getParentFile(), "staged");
		new File(staged, "wlan0/statistics").mkdirs();
		new File(staged, "rmnet0/statistics").mkdirs();
		counts(staged, wRx, wTx, cRx, cTx);
		for (String ifName : IFS) {
			Files.move(new File(staged, ifName).toPath(), new File(net, ifName).toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		// Returns only once both counters have noticed their interface.
		await(() -> counter(dc, "wlan0", WifiCountInterface.class).isActive() && counter(dc, "rmnet0", GsmCountInterface.class).isActive());
	}

	private void down() throws Exception {
		for (String ifName : IFS) {
			// Each folder is moved out before it is emptied, so the counter sees it vanish in one
			// step. gone is reused for the next interface, so it has to be deleted completely
			// first.
			File gone = new File(net.getParentFile(), "gone");
			Files.move(new File(net, ifName).toPath(), gone.toPath(), StandardCopyOption.ATOMIC_MOVE);
			new File(gone, "statistics/rx_bytes").delete();
			new File(gone, "statistics/tx_bytes").delete();
			new File(gone, "statistics").delete();
			gone.delete();
		}
		// Both counters must have seen their interface go before the next up().
		await(() -> !counter(dc, "wlan0", WifiCountInterface.class).isActive() && !counter(dc, "rmnet0", GsmCountInterface.class).isActive());
		// the poll that saw them go still holds the counter's lock until it has logged and saved
		dc.getLock();
		dc.releaseLock();
	}

	/** Replaces each counter file in one step, so a poll never reads one half written. */
	private static void counts(File dir, long wRx, long wTx, long cRx, long cTx) throws Exception {
		// The values are taken in the same order as paths: wlan0 rx, wlan0 tx, rmnet0 rx, rmnet0
		// tx.
		long[] values = { wRx, wTx, cRx, cTx };
		String[] paths = { "wlan0/statistics/rx_bytes", "wlan0/statistics/tx_bytes", "rmnet0/statistics/rx_bytes", "rmnet0/statistics/tx_bytes" };
		for (int i = 0; i < values.length; i++) {
			File f = new File(dir, paths[i]);
			File tmp = new File(f.getPath() + ".tmp");
			Files.write(tmp.toPath(), (values[i] + "\n").getBytes());
			// REPLACE_EXISTING lets the same call both create the file in staged and overwrite a
			// live counter file in net.
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static long rows() {
		// Opens read-only and closes on every call, so the app's own connection is not held up.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(LOG_DB, null, SQLiteDatabase.OPEN_READONLY);
		long n = DatabaseUtils.queryNumEntries(db, "DataCounterLog");
		db.close();
		return n;
	}

	/** The first RXINFO value logged for the interface, decrypted. */
	private static String value(SQLiteDatabase db, String ifName) {
		// Ordering by _id makes the first row the earliest RXINFO logged for the interface.
		Cursor c = db.rawQuery("select dc_value from DataCounterLog where dc_event = 'RXINFO' and dc_interface = ? order by _id", new String[] { ifName });
		c.moveToFirst();
		// Drops the leading character, decrypts, and trims trailing whitespace before comparing.
		String v = Utils.Crypt.getInstance().decrypt(c.getString(0).substring(1)).trim();
		c.close();
		return v;
	}

	/** Polls run on the app's own threads in real time: waits up to 10 s for them. */
	private static void await(Callable<Boolean> done) throws Exception {
		// 200 rounds of 50 ms give the 10 s limit. On timeout it returns without failing, so the
		// assertions that follow report the failure.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
		}
	}
}
