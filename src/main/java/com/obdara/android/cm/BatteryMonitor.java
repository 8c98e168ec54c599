/*
 * Keeps the latest battery level from battery broadcasts in a static field read through
 * getBatteryLevel. The charger flag is separate and changes only through the package-private
 * setCharger. The level reads 100 before any broadcast; a broadcast without EXTRA_LEVEL stores 0.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

public class BatteryMonitor extends BroadcastReceiver {
	private static final String TAG = "EasySmart";
	private static int batterylevel = 100;
	private static Boolean chargerPlugged = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		batterylevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		if (ESLog.on) Log.i(TAG, "Read battery level : " + batterylevel);
	}
	
	public static int getBatteryLevel(){
		return batterylevel;
	}
	static void setCharger(Boolean plugged){
		BatteryMonitor.chargerPlugged = plugged;
	}
	public static Boolean isChargerOn(){
		return BatteryMonitor.chargerPlugged;
	}
}
