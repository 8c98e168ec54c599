/*
 * Follows Wi-Fi state through Offload and the IPsec policy that CipDaemon receives. Turning Wi-Fi
 * on sets userEnabledWifi. Connecting to an SSID marked trusted in an imported operator list makes
 * the daemon load the trusted policy and reload. A signal below the list's roam-out level removes
 * the configured network, and turning Wi-Fi off restores the default policy with a second reload.
 * Both policy files are written before the host starts, and their one-word contents let cip.policy
 * show which file was applied.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obdara.android.cm.wispr.operatorlist.OperatorListHandler;

import host.AndroidHost;
import host.CipDaemon;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class WifiStateTest {

	/**
	 * Writes the whole text and closes the file, so the daemon reads complete contents.
	 */
	private static void write(File file, String text) throws Exception {
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/**
	 * Sends the broadcast with the new state in EXTRA_WIFI_STATE, which the app reads.
	 */
	private static void wifiState(AndroidHost host, int state) {
		host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	@Test
	public void wifiStateReachesOffloadAndTrustedSsidSwitchesIpsecPolicy() throws Exception {
		CipDaemon cip = new CipDaemon();
		write(new File(CipDaemon.CONF, "default.xml"), "default");
		write(new File(CipDaemon.CONF, "trusted.xml"), "trusted");
		AndroidHost host = new AndroidHost();
		host.config("<config><ipsec_default_wifi_policy>default.xml</ipsec_default_wifi_policy>"
				+ "<ipsec_trusted_wifi_policy>trusted.xml</ipsec_trusted_wifi_policy></config>");
		WifiManager wifi = Scene.wifi(host.app);
		// Wi-Fi starts off, so turning it on later is a change made while the app is running.
		wifi.setWifiEnabled(false);
		host.start();
		Offload offload = host.service(UpdaterService.class).offload;
		OperatorListHandler list = new OperatorListHandler(host.app);
		// One roamer entry: SSID Office, Trusted 1 and Roam-Out -80. The importer below stores it
		// where the offload looks it up.
		list.parseContent(new InputSource(new StringReader("<OperatorList><WLANRealmMap/><WLANRoamerMap><WLANRoamer Id=\"1\">"
				+ "<SSID>Office</SSID><Trusted>1</Trusted><Roam-Out>-80</Roam-Out></WLANRoamer></WLANRoamerMap></OperatorList>")));
		offload.mImporter.importFromParser(list);

		// the user turns Wi-Fi on
		wifi.setWifiEnabled(true);
		// setWifiEnabled only changes shadow state; this broadcast is what the app's receiver
		// sees.
		wifiState(host, WifiManager.WIFI_STATE_ENABLED);
		assertTrue(offload.userEnabledWifi);

		// it connects to the trusted SSID
		WifiConfiguration office = new WifiConfiguration();
		office.SSID = "\"Office\"";
		int id = wifi.addNetwork(office);
		// An RSSI of -60 is above the roam-out level of -80, so the network is kept.
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Office".getBytes()).setNetworkId(id).setRssi(-60).build());
		ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// await(1) waits for one command from the app; it must be a single reload.
		assertEquals(Arrays.asList("reload"), cip.await(1));
		assertEquals("trusted", cip.policy);

		// the signal falls below the list's roam-out level
		shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid("Office".getBytes()).setNetworkId(id).setRssi(-90).build());
		host.broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		assertTrue(wifi.getConfiguredNetworks().isEmpty());

		// the user turns Wi-Fi off
		wifiState(host, WifiManager.WIFI_STATE_DISABLED);
		// await(2) returns every command received so far, which is two reloads in total.
		assertEquals(Arrays.asList("reload", "reload"), cip.await(2));
		assertEquals("default", cip.policy);
	}
}
