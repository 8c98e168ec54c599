/*
 * Runnable that keeps running WISPr login checks after joining a network, then reports the end to
 * UpdaterService and cleans up after a failed login. The constructor resets the shared WisprData
 * status to CHECKING with the current SSID. run repeatedly calls loop, which returns how long to
 * sleep before the next check, or 0 to stop. stoppedWisprCheck then sends ACTION_WISPR_CHECK_END,
 * may turn a LOGGING state into ERROR, and on ERROR removes the current network.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.Wispr;
import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wrappers.WifiManagerWrapper;

public class WifiListener implements Runnable {

	private Wispr wispr = null;
	private int recheckCount = 0;
	private WifiManagerWrapper wifiManagerWrapper = null;
	private Context context = null;

	public WifiListener(Context context, String ssid, WisprData wisprData, WifiManagerWrapper wifiManagerWrapper) {
		WifiManager mgr = wifiManagerWrapper.getActualManager();
		WifiInfo info = mgr.getConnectionInfo();
		wisprData.wisprStatus.state = WisprStatus.CHECKING;
		
		wisprData.wisprStatus.ssid = ssid;
		if (info != null) {
			if ( info.getSSID() != null ) {
				if ( info.getSSID().length() > 0)
					wisprData.wisprStatus.ssid = info.getSSID().replaceAll("^\"(.*)\"$", "$1");
			}
		}
		wisprData.wisprStatus.errorMessage = "";
		wisprData.wisprStatus.logoutUrl = "";
		this.wifiManagerWrapper = wifiManagerWrapper;
		wispr = new Wispr( context,  wisprData);
		this.context = context;
	}


	/**
	 * Returns 1000 while Wi-Fi is enabling, with no cap on retries, and 2000 after a failed check
	 * while fewer than 15 retries were made; in any other case it returns 0. wisprCheck runs
	 * before the count test, so a network that always fails gets 16 checks about two seconds
	 * apart.
	 */
	private int loop() {
		if ( ESLog.on )
			Log.i("EasySmart"," loop");
		int ret = 0;
		if ( wifiManagerWrapper.getWifiState() == WifiManager.WIFI_STATE_ENABLING ) {
			if ( ESLog.on )
				Log.i("EasySmart","Wifi not ready WifiListener sleep 1 second ");
			ret = 1000;
		}
		else if ( wifiManagerWrapper .getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
			if ( ESLog.on )
				Log.i("EasySmart"," loop");
			if ( !wispr.wisprCheck() && recheckCount < 15 ) {
				if ( ESLog.on )
					Log.i("EasySmart","WifiListener sleep 2 second ");
				recheckCount++;
				ret = 2000;
			}
		}
		return ret;
	}
	@Override
	public void run() {
		int sleepy = loop();
		while ( sleepy > 0 ) {
			try {
				Thread.sleep(sleepy);
				sleepy = loop();
			} catch (InterruptedException e) {
				// An interrupt ends the loop, but stoppedWisprCheck still runs.
				sleepy = 0;
			}
		}
		stoppedWisprCheck();
	}
	private void stoppedWisprCheck(){
		if ( ESLog.on )
			Log.i("EasySmart"," WifiListener stoppedWisprCheck");
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_WISPR_CHECK_END");
		context.startService(updateservice);
		ConfigXmlParser conf = ConfigXmlParser.getConfigXmlParser(context);
		// LOGGING becomes ERROR only when the "wispr" config item is set.
		if ( wispr.wisprData.wisprStatus.state == WisprStatus.LOGGING &&
				conf.itemBoolean("wispr") ) {
				wispr.wisprData.wisprStatus.state = WisprStatus.ERROR;
				Intent intent = new Intent("com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
				context.sendBroadcast(intent);
		}
		// ERROR removes the current network, and saves the configuration only if the removal
		// succeeded.
		if ( wispr.wisprData.wisprStatus.state == WisprStatus.ERROR) {
			String msg = "WISPr login failed: " + wispr.wisprData.wisprStatus.ssid;
			wispr.ShowToast(msg);
			WifiManager mgr = wifiManagerWrapper.getActualManager();
			if  (mgr != null) {
				WifiInfo info = mgr.getConnectionInfo();
				if ( info != null) {
					int networkId = info.getNetworkId();
	    			boolean success = mgr.removeNetwork(networkId);
	    			if ( ESLog.on )
	    				Log.i("EasySmart", "WISPr remove networkid =" + networkId + " success=" + success);
	    			if (success ) {
	    				success = mgr.saveConfiguration();
	    				 if ( ESLog.on )
	    					 Log.i("EasySmart", " save configuration success=" + success);
	    			}
				}
			}
		}
		
	}
}
