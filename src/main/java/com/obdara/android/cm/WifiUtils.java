/*
 * Static Wi-Fi helpers used by the dialog and other callers. securedNetwork classifies a scan
 * capability string, and addNetwork builds a WifiConfiguration from it, adds and enables it, and
 * records ids in default shared preferences. getNetworkId finds a saved network by SSID, and
 * intToIp formats a packed IPv4 address.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiUtils {
	private static final String ESS = "[ESS]";
	
	public static boolean securedNetwork(String capability) {
		boolean ret = false;


        // Any capability text counts as secured, unless removing the first "[ESS]" leaves nothing.
        // For example, "[ESS]" gives false, "[WPA2-PSK-CCMP][ESS]" gives true and "" gives false.
        if ( capability.length() > 0)
        	ret = true;
        
        int index = capability.indexOf(ESS);
        
        if ( index >=0) {
            String filtered = capability.substring(0,index) + 
                                  capability.substring(index + ESS.length());
            if ( filtered.length() > 0)
            	ret = true;
            else
            	ret = false;
        }
		
		return ret;
	}
	/**
	 * Add network to wireless manager given SSID and password 
	 * @return the new network id, or -1 on failure
	 */
	public static int addNetwork(Context ctx, WifiManager wifimanager, ScanResult wifi, String password)
	{
		WifiInfo wi = wifimanager.getConnectionInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();									
		if ( wi != null ) {
			if ( ESLog.on )
				Log.d("EasySmart", "add SP_WIFI_CONNECTED="+wi.getNetworkId());
			// Records the network id that was active before adding, which may be -1; the editor is
			// committed only when the add succeeds.
			editor.putInt("WifiWasConnectedWhenAddNetwork", wi.getNetworkId());
		}
		WifiConfiguration wc = new WifiConfiguration(); 
		// Saved configurations keep the SSID in double quotes; getNetworkId compares in the same
		// form.
		wc.SSID                  = "\"" + wifi.SSID + "\""; 
		wc.priority = 40;
		if ( !securedNetwork(wifi.capabilities)) {  
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
		} 
		else if(wifi.capabilities.contains("WPA2")){
				wc.preSharedKey  = "\"" + password + "\"";
				wc.status = WifiConfiguration.Status.ENABLED;
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
				wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
				wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
				wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
				wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);                
		} else if(wifi.capabilities.contains("WPA")){
			wc.preSharedKey  = "\"" + password + "\"";
			wc.status = WifiConfiguration.Status.ENABLED;
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (wifi.capabilities.contains("WEP")){  
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE); 
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN); 
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED); 
			wc.wepKeys[0] = "\"" + password + "\"";
			wc.wepTxKeyIndex = 0; 
		} 
		int networkId = wifimanager.addNetwork(wc); 
		// Retry with the WEP key unquoted
		if ( networkId == -1  && wifi.capabilities.contains("WEP")) {
			wc.wepKeys[0] = password;
			networkId = wifimanager.addNetwork(wc); 
		}
		if ( networkId != -1 ) {
			boolean es = wifimanager.saveConfiguration();
			
			if ( ESLog.on )
				Log.d("EasySmart", "saveConfiguration returned "+es);
			boolean networkEnabled = wifimanager.enableNetwork(networkId,true);
			if ( ESLog.on )
				Log.d("EasySmart", "enableNetwork returned "+ networkEnabled);
			// The new id and SSID are stored only if enableNetwork returned true.
			if ( networkEnabled ) {
				editor.putInt("WifiNetworkId", networkId);
				editor.putString("WifiSSID", wifi.SSID);
			}
			editor.commit();
		}
		return networkId;
	}
	/**
	 * Converts raw IP address to human readable IP address
	 */
	public static String intToIp(int i) {

	       return (i & 0xFF)+ "." +  
	    ((i >> 8 ) & 0xFF) + "." + 
	    ((i >> 16 ) & 0xFF) + "."+ 
	    ((i >> 24 ) & 0xFF);
	}

	public static int getNetworkId(WifiManager wifimanager, ScanResult wifi)
	{
		int networkId = -1;
		// The list is null while Wi-Fi is off, and the result is then -1.
		List<WifiConfiguration> networks = wifimanager.getConfiguredNetworks();
		if (networks == null)
			return networkId;
		Iterator<WifiConfiguration> iter = networks.iterator();
		while ( iter.hasNext()) {
			WifiConfiguration conf = iter.next();
			// The first saved configuration whose quoted SSID matches wins.
			if ( conf.SSID.equals("\"" + wifi.SSID + "\"")) {
				networkId = conf.networkId;
				Log.d("EasySmart", " network remembered " + wifi.SSID);
				break;
			}
		}
		return networkId;
		
	}
}
