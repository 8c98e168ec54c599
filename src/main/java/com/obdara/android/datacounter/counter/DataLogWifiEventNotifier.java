package com.obdara.android.datacounter.counter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * WifiEventNotifier is receiver for different events from Wifi so that datacounter can update.
 * 
 * 
 */
public class DataLogWifiEventNotifier extends BroadcastReceiver {

    private DataCounter counter = null;

    /**
     * Instantiates a new data log wifi event notifier.
     * 
     * @param counter
     *            the counter
     */
    DataLogWifiEventNotifier(DataCounter counter) {
        this.counter = counter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast, whatever its action, only requests a poll, subject to the 10 ms
        // throttle.
        counter.createPollCounters();
    }
}
