/*
 * Wraps the system WifiManager obtained from a Context and reports whether Wi-Fi is switched on.
 */
package com.obdara.android.cm.wrappers;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiManagerWrapper {
    private WifiManager wifiManager = null;

    /**
     * Leaves wifiManager null, so the getters below only work on instances built with a Context.
     */
    public WifiManagerWrapper() {
        super();
    }

    public WifiManagerWrapper( Context appContext ) {
        wifiManager = (WifiManager)appContext.getSystemService( Context.WIFI_SERVICE );
    }

    public boolean getWifiOn() {
        // Any state other than disabled or disabling counts as on, including enabling and unknown.
        return ( wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED ) && ( wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLING );
    }

    public WifiManager getActualManager() {
        return wifiManager;
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }
}
