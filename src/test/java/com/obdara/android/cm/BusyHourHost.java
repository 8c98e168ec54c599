package com.obdara.android.cm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import host.AndroidHost;
import host.WimaxDevice;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on a WiMAX phone with Wi-Fi off and moves it to a cell (by default GSM cell
 * 1234/5678) whose busy hour in bts.db is 12:30-13:30. The device's time zone is chosen so that
 * it is 12:00 now: Offload reads the time of day from java.util.Calendar (the real clock), and
 * the busy hour then lies ahead on any day.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BusyHourHost {
	AndroidHost host;
	WimaxDevice wimax;
	WifiManager wifi;

	void start(String wimaxFlag, int batteryLevel) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 5678);
		start(cell, "lac, cid", new Object[] { 1234, 5678, 1230, 1330, wimaxFlag }, batteryLevel);
	}

	/** The bts row holds the cell's columns, then start_time, end_time and wimax_flag. */
	void start(CellLocation cell, String cellColumns, Object[] row, int batteryLevel) {
		long utcMinute = Instant.now().getEpochSecond() / 60 % 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) ((1440 - utcMinute) % 1440 - 720) * 60)));
		host = new AndroidHost();
		wimax = WimaxDevice.install(host.app);
		wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		new BtsDbHelper(host.app).createDatabase();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(BtsDbHelper.DB_FILE, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into bts (" + cellColumns + ", start_time, end_time, wimax_flag) values (?"
				+ ", ?".repeat(row.length - 1) + ")", row);
		db.close();
		host.start();
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		host.run(0);
	}

	/** Fires the app's alarm for this action and returns the time of day it was set for (HHMM). */
	int fireAlarm(String action) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(host.fireAlarm(action));
		return at.get(Calendar.HOUR_OF_DAY) * 100 + at.get(Calendar.MINUTE);
	}
}
