/*
 * Fills this Properties map, in its constructor, with device facts under fixed keys. These are the
 * app's version name, the OS release, the build manufacturer, model and display and the default
 * language, then SIM and network operator values, the active bearer and Wi-Fi details. Every value
 * passes through set, which drops nulls, so a missing system service or an unavailable value
 * leaves its key out.
 */
package com.obdara.android.cm.emsc.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.obdara.android.cm.emsc.DeviceInfo;

import java.util.Locale;
import java.util.Properties;

/**
 * The facts of this device that the EMS solicit carries. A fact the device does not give is left
 * out.
 */
public class DeviceInfoImp extends Properties implements DeviceInfo {
	private static final long serialVersionUID = 1L;

	public DeviceInfoImp(Context context) {
		// If the package manager cannot find this app's own package, the version falls back to
		// "0".
		try {
			set("ems_xcv", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			set("ems_xcv", "0");
		}
		set("ems_xos", "Android " + Build.VERSION.RELEASE);
		set("ems_cgmi", Build.MANUFACTURER);
		set("ems_cgmm", Build.MODEL);
		set("ems_cgmr", Build.DISPLAY);
		set("ems_xlg", Locale.getDefault().getLanguage());

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			set("imsi", tm.getSubscriberId());
			set("imei", tm.getDeviceId());
			set("home_network", tm.getSimOperator());
			set("current_network", tm.getNetworkOperator());
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service or an active network, the bearer key is not written.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		if (ni != null) {
			set("bearer", ni.getTypeName());
		}
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A missing Wi-Fi service or connection info leaves both ssid and mac_address unset.
		WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
		if (wi != null) {
			set("ssid", wi.getSSID());
			set("mac_address", wi.getMacAddress());
		}
	}

	/**
	 * This guard is needed because Properties inherits Hashtable's rejection of null values.
	 */
	private void set(String key, String value) {
		if (value != null) {
			setProperty(key, value);
		}
	}
}
