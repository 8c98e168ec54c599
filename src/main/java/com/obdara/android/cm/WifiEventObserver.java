/*
 * Single no-argument callback that WifiEventListener invokes for each broadcast it receives.
 */
package com.obdara.android.cm;

public interface WifiEventObserver {
    void wifiEvent();
}
