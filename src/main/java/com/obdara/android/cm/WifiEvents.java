/*
 * Turns platform Wi-Fi broadcasts into app actions. A network state change with no connected
 * network sends the app broadcast ACTION_WIFI_DISCONNECTED. A Wi-Fi state change starts
 * UpdaterService with an enabled or disabled action. Available scan results start UpdaterService
 * with the scan action itself, and any other action is ignored.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiEvents extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ESLog.on) {
            Log.i("EasySmart", "WifiEvents onReceive");
        }

        if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            if (ESLog.on) {
                Log.i("EasySmart", "WifiEvents network state changed");
            }
            WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifimanager != null) {
                WifiInfo wi = wifimanager.getConnectionInfo();
                if (wi != null) {
                    // A network id of -1 means no network is currently connected, so it counts as
                    // disconnected; a connected state sends nothing.
                    if (wi.getNetworkId() == -1) { // disconnected
                        Intent updateservice = new Intent();
                        updateservice.setAction("com.obdara.cm.ACTION_WIFI_DISCONNECTED");
                        // Sent as an ordinary broadcast through the application context, unlike
                        // the other branches, which start UpdaterService directly.
                        context.getApplicationContext().sendBroadcast(updateservice);
                    }
                }
            }
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (ESLog.on) {
                Log.i("EasySmart", "WifiEvents wifi state changed");
            }
            // A missing extra defaults to disabled and so takes the disabled branch; enabling and
            // enabled both fall into the enabled branch.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

            if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING || wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
                Intent updateservice = new Intent(context, UpdaterService.class);
                updateservice.setAction("com.obdara.cm.ACTION_WIFI_DISABLED");
                context.startService(updateservice);
            } else {
                Intent updateservice = new Intent(context, UpdaterService.class);
                updateservice.setAction("com.obdara.cm.ACTION_WIFI_ENABLED");
                context.startService(updateservice);

            }
        } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            if (ESLog.on) {
                Log.i("EasySmart", "WifiEvents scan result availabled");
            }
            Intent updateservice = new Intent(context, UpdaterService.class);
            updateservice.setAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.startService(updateservice);
        }
    }
}
