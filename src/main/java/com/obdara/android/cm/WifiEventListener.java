/*
 * Broadcast receiver that passes every broadcast delivered to it, whatever its action or extras,
 * to one WifiEventObserver.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiEventListener extends BroadcastReceiver {
    WifiEventObserver mObserver = null;

    WifiEventListener(WifiEventObserver observer) {
        mObserver = observer;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mObserver.wifiEvent();
    }
}
