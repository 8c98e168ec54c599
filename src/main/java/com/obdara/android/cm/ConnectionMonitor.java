/*
 * Records the current connection type in the shared Props under "connected" on each connectivity
 * broadcast, taking the type from the network carried in the broadcast.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** broadcast receiver for extracting network connectivity information from android system */ 
public class ConnectionMonitor extends BroadcastReceiver {

    private Props props = null;

    ConnectionMonitor(Props p) {
        props = p;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Stays "none" when the broadcast reports no connectivity or when the network type is none
        // of mobile, wifi or wimax.
        String connected = "none";
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            NetworkInfo ni = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (!noConnectivity) {
                if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
                    connected = "mobile";
                if (ni.getType() == ConnectivityManager.TYPE_WIFI)
                    connected = "wifi";
                // connected status for wimax
                if (ni.getType() == ConnectivityManager.TYPE_WIMAX)
                    connected = "wimax";
            }
            // Written on every connectivity broadcast, so a lost connection replaces an earlier
            // value with "none"; other actions leave Props unchanged.
            props.put("connected", connected);
        }
    }
}
