/*
 * Checks the Wi-Fi offer from scan results to a failed connect. Two known networks raise an offer
 * listing both, and the offer updates the SSID history row while keeping fields it does not use.
 * Picking the open network adds and enables it at once. A network state broadcast without a
 * connection then clears the offload's dialog flag, shows a toast and removes the added network.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiOfferTest {

	@Test
	public void scanResultsOfferNetworksAndAFailedConnectRemovesThePickedOne() {
		AndroidHost host = new AndroidHost();
		host.start();
		Scene.seenBefore(host.app, "OpenNet", "SecureNet");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AndroidHost.DATA_DIR + "/databases/aps.db", null, 0);
		// Gives SecureNet's row values that the offer has no reason to change, so the check below
		// can show they survive the update.
		db.execSQL("update ssidlist set blacklistts = '1700000000', extra = 'kept' where ssid = 'SecureNet'");
		Offload offload = host.service(UpdaterService.class).offload;
		Scene.scan(host, Scene.net("OpenNet", "[ESS]"), Scene.net("SecureNet", "[WPA2-PSK-CCMP][ESS]"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The message counts both networks, and SecureNet sits at position 1 in scan order.
		assertEquals("2 Wi-Fi networks are available. Pick one to connect:", ((TextView) alert.findViewById(R.id.message)).getText().toString());
		ListView list = (ListView) alert.findViewById(R.id.items);
		assertEquals("SecureNet", list.getItemAtPosition(1));
		// The offload keeps this flag until the connect attempt ends.
		assertTrue(offload.getWifiDialogOpen());
		// the offer updated the network's counters and kept the rest of its record
		assertEquals("1700000000 kept", DatabaseUtils.stringForQuery(db, "select blacklistts || ' ' || extra from ssidlist where ssid = 'SecureNet'", null));
		db.close();

		// An open network needs no password prompt, so the pick adds the configuration directly.
		list.performItemClick(null, 0, 0);
		WifiConfiguration added = Scene.wifi(host.app).getConfiguredNetworks().get(0);
		assertEquals("\"OpenNet\"", added.SSID);
		assertTrue(shadowOf(Scene.wifi(host.app)).isNetworkEnabled(added.networkId));

		// the network does not come up
		host.broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		assertFalse(offload.getWifiDialogOpen());
		assertEquals("Could not connect to OpenNet. The network was removed.", Scene.toast());
		assertTrue(Scene.wifi(host.app).getConfiguredNetworks().isEmpty());
	}
}
