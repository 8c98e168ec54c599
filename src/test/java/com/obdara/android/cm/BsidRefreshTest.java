/*
 * Drives the app's cell tracking through UpdaterService, with Wi-Fi state and the GSM cell set by
 * the test. One test checks that a BsidRefresh for a cell in the Wi-Fi database turns Wi-Fi on,
 * then off again after two minutes without a connection, recording one location attempt. The other
 * test checks the attempt counter a newly seen cell gets, depending on whether Wi-Fi is connected
 * at that moment.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BsidRefreshTest {

	@Test
	public void wifiSwitchedOnToLookAtACellIsSwitchedOffWhenNothingConnects() throws Exception {
		AndroidHost host = new AndroidHost();
		WifiManager wifi = Scene.wifi(host.app);
		wifi.setWifiEnabled(false);
		host.config("<config><track_cell_location>1</track_cell_location></config>");
		host.start();
		// Battery at 80 of 100, sent sticky so a receiver registered later still gets it.
		host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		String[] cellParams = { "0", "0", "0", "1234", "5678" };
		// Stores cell 1234/5678 with one access point in the Wi-Fi database, so the refresh has
		// that cell to look for.
		WifiDbHelper.getInstance(host.app).insert("0", "0", "0", "1234", "5678", 0, 0, 0, "02:00:00:00:00:01");
		Scene.moveToGsmCell(host, 1234, 5678);

		host.app.startService(new Intent(host.app, UpdaterService.class).setAction("com.obdara.android.cm.BsidRefresh"));
		host.run(2000);
		assertTrue(wifi.isWifiEnabled());
		// Two minutes pass without any Wi-Fi connection.
		host.run(2 * 60 * 1000);
		assertFalse(wifi.isWifiEnabled());
		// The uses of cellParams as the key must match the columns given to insert, in the same
		// order.
		assertEquals(1, WifiDbHelper.getInstance(host.app).getLocationAttemptsCounter(cellParams));
	}

	@Test
	public void aCellIsLearnedOnlyWhileWifiIsConnected() throws Exception {
		AndroidHost host = new AndroidHost();
		Scene.wifi(host.app).setWifiEnabled(true);
		host.config("<config><track_cell_location>1</track_cell_location><bsid_refresh_interval>0</bsid_refresh_interval></config>");
		host.start();
		Scene.moveToGsmCell(host, 5200, 11);
		host.run(2000);
		WifiDbHelper wifiDb = WifiDbHelper.getInstance(host.app);
		// A cell seen while Wi-Fi is not connected is stored with attempt counter 1073741823.
		assertEquals(1073741823, wifiDb.getLocationAttemptsCounter(new String[] { "0", "0", "0", "5200", "11" }));

		host.connectWifi("\"CafeNet\"", 1);
		Scene.moveToGsmCell(host, 5300, 12);
		host.run(2000);
		// A cell seen while connected to Wi-Fi is stored with counter 0.
		assertEquals(0, wifiDb.getLocationAttemptsCounter(new String[] { "0", "0", "0", "5300", "12" }));
	}
}
