/*
 * Reacts to connectivity and wimax broadcasts by telling the Offload about wimax state changes,
 * announcing wifi connections to the app, and flushing pending logs. For a connectivity change it
 * looks at the currently active network rather than the one in the broadcast, and does nothing
 * when there is none. Offload.wimaxStateChange always runs on a fresh thread, never on the
 * receiver's thread.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obdara.android.cm.logsender.LogSender;

/**
 * broadcast receiver, implements the logic to determine if the connectivity
 * change events should trigger network offloading
 */
public class ConnectivityListener extends BroadcastReceiver {

    private Offload offload = null;

    public ConnectivityListener(Offload offload) {

        this.offload = offload;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ESLog.on)
            Log.i("EasySmart", "ConnectivityListener onReceive");

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (ESLog.on)
                Log.i("EasySmart", "ConnectivityListener CONNECTIVITY_ACTION");

            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when no network is active; in that case neither the offload check nor
            // LogSender.sendDelayed runs.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
                    if (ESLog.on)
                        Log.i("EasySmart", " CONNECTIVITY_ACTION TYPE_WIMAX ");
                    // Runs on its own thread so that onReceive returns without waiting for the
                    // offload work.
                    new Thread(new Runnable() {
                        public void run() {
                            offload.wimaxStateChange();
                        }
                    }).start();
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    // A wifi broadcast for a network that is not yet connected sends nothing, but
                    // pending logs are still checked below.
                    if (networkInfo.isConnected()) {
                        if (ESLog.on)
                            Log.i("EasySmart", " wifi connected event");
                        Intent updateservice = new Intent();
                        // App-defined action, sent through the application context to any receiver
                        // registered for it.
                        updateservice.setAction("com.obdara.cm.ACTION_WIFI_CONNECTED");
                        context.getApplicationContext().sendBroadcast(updateservice);
                    }
                }
                // check and send pending logs
                LogSender.sendDelayed(context);
            }
        } else if (intent.getAction().equals("android.net.wimax.WIMAX_STATUS_CHANGED")
                || intent.getAction().equals("android.net.fourG.wimax.WIMAX_NETWORK_STATE_CHANGED")) {
            if (ESLog.on)
                Log.i("EasySmart", " wimax android.net.wimax.WIMAX_STATUS_CHANGED ");
            // The wimax status actions skip the active-network check and always trigger a state
            // change.
            new Thread(new Runnable() {
                public void run() {
                    offload.wimaxStateChange();
                }
            }).start();
        } else if (ESLog.on)
            Log.i("EasySmart", " other wimax action " + intent.getAction());

    }

}
