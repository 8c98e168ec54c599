/*
 * BroadcastReceiver that copies the current Wi-Fi state into the shared Props whenever one of six
 * Wi-Fi actions arrives, and ignores other actions. It writes the SSID, enabled flag, hidden flag,
 * signal bar, link speed, supplicant state and key management names. When no WifiManager is
 * available, only the default values set at the start of onReceive are written.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.BitSet;
import java.util.List;

public class WifiMonitor extends BroadcastReceiver {

	private Props props = null;
	WifiMonitor(Props p) {
		props = p;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String wlan_ssid = "";
		String wlan_auth = "";
		boolean wlan_enabled = false;
		boolean wlan_hidden = false;
		int wlan_bar = 0;
		if (
			action.equals(WifiManager.RSSI_CHANGED_ACTION) ||
			action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ||
			action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
			action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) ||
			action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) ||
			action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
		) {
			WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifimanager != null ) {
				WifiInfo wi = wifimanager.getConnectionInfo();
				wlan_ssid = wi.getSSID();
				int rssi = wi.getRssi();
				wlan_enabled = wifimanager.isWifiEnabled();
				// A radio that is still enabling is reported as enabled.
				if ( wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLING)
					wlan_enabled = true;
				// Maps the RSSI to a bar level from 0 to 4.
				wlan_bar = WifiManager.calculateSignalLevel(rssi,5);
				props.put("wlan_speed", wi.getLinkSpeed());
				SupplicantState ss = wi.getSupplicantState();
				props.put("wlan_supstate", ss.toString());
				List<WifiConfiguration> nl = wifimanager.getConfiguredNetworks();
				// The list is null while Wi-Fi is off
				if ( nl != null ) {
					// Only configurations with status CURRENT contribute; each matching key type
					// adds its name plus a trailing space, e.g. "wpa-psk ".
					for( WifiConfiguration wificonf :nl ) {
						if (wificonf.status == WifiConfiguration.Status.CURRENT ) {
							wlan_hidden = wificonf.hiddenSSID;
							BitSet keymgmt = wificonf.allowedKeyManagement;
							if ( keymgmt.get(WifiConfiguration.KeyMgmt.IEEE8021X ) ) {
								wlan_auth += "ieee8021x ";
							}
							if ( keymgmt.get(WifiConfiguration.KeyMgmt.WPA_EAP ) ) {
								wlan_auth += "wpa-eap ";
							}
							if ( keymgmt.get(WifiConfiguration.KeyMgmt.WPA_PSK ) ) {
								wlan_auth += "wpa-psk ";
							}
						}
					}
				}
			}
			props.put("wlan_enabled", Boolean.valueOf(wlan_enabled) );
			props.put("wlan_hidden", Boolean.valueOf(wlan_hidden) );
			props.put("wlan_bar", wlan_bar );
			props.put("wlan_ssid", wlan_ssid );
			props.put("wlan_auth", wlan_auth );
		}
		
	}
}
