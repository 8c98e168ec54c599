/*
 * Decides from an RSSI reading whether to hand traffic between 4G and Wi-Fi, using static state
 * shared by every caller. viaCheckHandoff compares the reading with two thresholds that leave a
 * gap between them, and sends a pair of CipCmd commands only when the tracked state changes, so
 * repeated readings in the same band send nothing. Nothing is sent until viaSwitchHandoffs turns
 * handoffs on.
 */
package com.obdara.android.cm.via;

import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.cip.CipCmd;

public class VIA {

	private static final int VIA_4G = 1;
	private static final int VIA_WIFI = 2;
	private static int viaHOState = VIA_4G; // by default connected to 4G
	private static boolean viaHandoffsEnabled = false; // by default
	/**
	 * Readings above -70 move to Wi-Fi and readings below -85 move to 4G; a reading such as -78
	 * changes nothing in either state.
	 */
	private static int viaInRssi = -70
	; // by default
	private static int viaOutRssi = -85
	; // by default
	
	public static boolean viaIsHandoffsEnabled()
	{
		return viaHandoffsEnabled;
	}
	
	public static void viaSwitchHandoffs()
	{
		viaHandoffsEnabled = !viaHandoffsEnabled;
	}
		
	public static void viaCheckHandoff(int rssi) {

		if (!viaHandoffsEnabled) {

			Log.i("EasySmart", "viaCheckHandoff: auto disabled");

		} else {

			if (ESLog.on) {
				Log.i("EasySmart", "viaCheckHandoff RSSI=" + rssi + " ("
						+ viaOutRssi + ":" + viaInRssi + ")");
			}

			// With these thresholds at most one branch fires per call, e.g. -90 while on Wi-Fi
			// goes to 4G and the second test fails.
			if (viaHOState != VIA_4G && rssi < viaOutRssi) {
				viaHandoffTo4G();
				viaHOState = VIA_4G;
			}

			if (viaHOState != VIA_WIFI && rssi > viaInRssi) {
				viaHandoffToWifi();
				viaHOState = VIA_WIFI;
			}
		}
	}

	private static void viaHandoffTo4G() {

		if (ESLog.on) {
			Log.i("EasySmart", "viaHandoffTo4G");
		}

		CipCmd.CipCmd("handoff-to-4g ims");
		CipCmd.CipCmd("handoff-to-4g int");

	}

	private static void viaHandoffToWifi() {

		if (ESLog.on) {
			Log.i("EasySmart", "viaHandoffToWifi");
		}

		CipCmd.CipCmd("handoff-to-wifi ims");
		CipCmd.CipCmd("handoff-to-wifi int");

	}

}
