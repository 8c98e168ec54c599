package com.obdara.android.datacounter.counter;

import android.text.format.Time;

import com.obdara.android.datacounter.persistence.PersistedData;
import com.obdara.android.datacounter.persistence.StatsPersister;

/**
 * WifiNetworkStats class contains data stats for individual access point (used in class WifiCountInterface). Info like SSID, RxTotal, TxTotal is
 * tracked/accumulated with above method.
 * 
 * 
 */
class WifiNetworkStats {

    /**
     * Read for beforeDropSsidRx/Tx and curNet, and for context when persisting.
     */
    private final WifiCountInterface wifiCountInterface; // reference to parent

    String ssid;
    long totalRx; // rx in this network
    long totalTx; // no of tx bytes in this network.

    private long activeTotal = 0;
    private long started; // absolute time on media. when counting started in
                          // start/onswitch
    private boolean on = false;

    /**
     * Instantiates a new wifi network stats.
     * 
     * @param ssid
     *            the ssid
     */
    public WifiNetworkStats(WifiCountInterface wifiCountInterface, String ssid) {
        this.wifiCountInterface = wifiCountInterface;
        this.ssid = ssid;

        totalRx = 0;
        totalTx = 0;
        activeTotal = 0;

        // load stored stats from persistence engine
        PersistedData dat = StatsPersister.loadLastData(ssid, this.wifiCountInterface.context);
        totalRx = dat.totalRx;
        totalTx = dat.totalTx;
        activeTotal = dat.timeUp;
    }

    /**
     * Gets the total combined transfers.
     * 
     * @return the total combined transfers
     */
    long getTotalCombinedTransfers() {
        long total;
        // For the current network, bytes not yet folded in by drop() are added. For example,
        // totals 1000+500 plus in-progress 200+100 gives 1800.
        if (this == wifiCountInterface.curNet) {
            total = (totalRx + wifiCountInterface.beforeDropSsidRx) + (totalTx + wifiCountInterface.beforeDropSsidTx);
        } else {
            total = (totalRx + totalTx);
        }
        return total;
    }

    /**
     * Called when switching to this network.
     */
    public void onSwitch() {
        Time now = new Time();
        now.setToNow();
        // Wall-clock milliseconds at switch-on, used for the active-time deltas.
        started = now.toMillis(true);
        on = true;
    }

    /**
     * Called when dropping this network.
     */
    public void drop() {

        wifiCountInterface.logDb("WIFI DROP FROM SSID ", ssid);

        // Folds in the in-progress bytes that the parent refreshed just before calling drop().
        totalRx += wifiCountInterface.beforeDropSsidRx;
        totalTx += wifiCountInterface.beforeDropSsidTx;

        Time now = new Time();

        now.setToNow();
        long mill = now.toMillis(true);
        // For example, started 10,000 and now 70,000 adds 60,000 ms to activeTotal, which is then
        // persisted under the SSID.
        long delta = mill - started;
        activeTotal += delta;
        on = false;

        // save to persistence engine
        PersistedData sav = new PersistedData();
        sav.name = ssid;
        sav.totalRx = totalRx;
        sav.totalTx = totalTx;
        sav.timeUp = activeTotal;

        StatsPersister.saveData(sav, wifiCountInterface.context);
    }

    /**
     * Gets the active time this session.
     * 
     * @return the active time this session
     */
    public long getActiveTimeThisSession() {
        long elapsed;

        // -1 means no session is running, either never switched on or already dropped.
        if (on == false) { // called without any switches
            elapsed = -1;
        } else {
            Time now = new Time();

            now.setToNow();
            long mill = now.toMillis(true);
            elapsed = mill - started;
        }
        return elapsed;
    }

    /**
     * Gets the active time total. If network is up, adds totalup time with time now and return, otherwise stored variable is returned.
     * 
     * @return the active time total
     */
    public long getActiveTimeTotal() {
        long activeTotal;

        // While on, the running session is added to the stored total without changing it.
        if (on == false) {
            activeTotal = this.activeTotal; // called when off. store previous
                                            // one
        } else {
            Time now = new Time();

            now.setToNow();
            long mill = now.toMillis(true);
            long delta = mill - started;
            activeTotal = this.activeTotal + delta;
        }
        return activeTotal;
    }
}
