/*
 * Adds Wi-Fi network tracking on top of the generic byte counter. Each doInterfaceSpecifics call
 * compares the current SSID/BSSID with the stored pair. On a change it drops the previous
 * WifiNetworkStats, which folds in the bytes counted since the switch and persists them, then
 * reuses or creates stats for the new SSID. Per-network bytes are this_sessionRx/Tx minus the
 * values captured at switch time. A private receiver registered in the constructor samples RSSI on
 * each Wi-Fi broadcast and polls, and onDrop logs the average of those samples.
 */
package com.obdara.android.datacounter.counter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;

import java.util.Vector;

/**
 * The WifiCountInterface class tracks the current Wi-Fi network (SSID, BSSID, signal strength) and the transfers done in each network.
 * CountInterface class is extended with Wi-Fi specific info.
 * 
 * 
 */
public class WifiCountInterface extends CountInterface {
    /**
     * Also overwritten by the onWifiChange constructor with the context it receives.
     */
    Context context;
    private WifiManager wm = null; // for wifi management
    private String ssid; // current ssid
    private String bssid; // current bssid
    private Vector<WifiNetworkStats> networks;
    public WifiNetworkStats curNet;
    /**
     * Snapshot of this_sessionRx when the current SSID began. For example, 5,000 at the switch and
     * 8,000 now gives getSsidRx of 3,000.
     */
    private long ssidStartRx; // when connected to current access point NOTE:
                              // internal usage. bouns calculation.
    private long ssidStartTx; // when connected to current access point NOTE:
                              // internal usage. bouns calculation.
    private onWifiChange owc = null;

    /**
     * Bytes counted on the current SSID as of the last doInterfaceSpecifics. WifiNetworkStats.drop
     * adds them to its totals, and getTotalCombinedTransfers adds them for curNet, so they lag
     * behind polls between specifics calls.
     */
    long beforeDropSsidRx; // when connected to current access point
    long beforeDropSsidTx; // when connected to current access point

    /**
     * Instantiates a new wifi count interface.
     * 
     * @param counter
     *            the counter
     */
    WifiCountInterface(DataCounter counter) {
        super(counter);

        isWifi = true;
        context = counter.context;

        wm = (WifiManager) counter.context.getSystemService(Context.WIFI_SERVICE);
        ssid = "";
        bssid = "";
        networks = new Vector<WifiNetworkStats>();
        // This receiver stays registered until finalize runs.
        owc = new onWifiChange(this, context);
        IntentFilter wifiFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        counter.context.registerReceiver(owc, wifiFilter);
    }

    @Override
    protected void finalize() throws Throwable {
        dataCounter.context.unregisterReceiver(owc);
        super.finalize();
    }

    // return transfers of the known wlan networks
    @Override
    public String extraInfo() {
        // Replaces the generic extra info with the per-network listing.
        return dumpWifiNetworksToString();
    }

    private long getSsidRx() {
        return (this_sessionRx - ssidStartRx);
    }

    private long getSsidTx() {
        return (this_sessionTx - ssidStartTx);
    }

    @Override
    public void onDrop() {
        if (curNet != null)
            curNet.drop();

        // Clearing curNet makes the next doInterfaceSpecifics with an unchanged SSID reopen the
        // network through useNetwork.
        curNet = null;
        // calculate average from rssi
        if (rssi_samples != 0)
            logDb("AVGRSSI", "rssi:" + rssi_sum / rssi_samples);

        super.onDrop();
    }

    @Override
    public void onActivate() {
        // As in onDrop, a null curNet lets the unchanged-SSID branch pick the network up again
        // once isActive is true.
        curNet = null;
        super.onActivate();
    }

    @Override
    public String getName() {
        String s;
        if (isActive()) {
            // returns either "Wifi", or "Wifi, ssid name"
            Resources res = context.getResources();
            // When active and a network is known, the SSID goes on a second line under the
            // resource label.
            if (curNet != null)
                s = res.getString(R.string.wifiname) + "\n" + curNet.ssid;
            else
                s = res.getString(R.string.wifiname);
        } else {
            s = context.getResources().getString(R.string.wifiname);
        }
        return s;
    }

    public void doInterfaceSpecifics() {
        if (wm == null) {
            // get new
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        // Update SSID and bssid
        WifiInfo wi = wm.getConnectionInfo();

        String nowssid = wi.getSSID();
        String nowbssid = wi.getBSSID();

        // Nulls become "none" so compareTo is safe. Because ssid starts as "", the first call
        // always takes the new-network branch, creating a stats entry named "none" when nothing is
        // connected.
        if (nowssid == null) {
            nowssid = "none";
        }
        if (nowbssid == null) {
            nowbssid = "none";
        }

        if ((nowssid.compareTo(ssid) == 0) && (nowbssid.compareTo(bssid) == 0)) {
            // we are still attached to same ssid access point
            beforeDropSsidRx = getSsidRx();
            beforeDropSsidTx = getSsidTx();

            // Reached after onDrop or onActivate cleared curNet; the start snapshots are retaken
            // so bytes from the inactive period are not credited.
            if (isActive() && (curNet == null)) {
                // start using this ssid, call onswitch
                ssidStartRx = this_sessionRx;
                ssidStartTx = this_sessionTx;

                ssid = nowssid;
                bssid = nowbssid;

                logDb("WIFISSID", "" + ssid);
                logDb("WIFIBSSID", "" + bssid);

                useNetwork(ssid);
            }
        } else {
            if (curNet != null) {
                // The final count for the old network must be computed before drop, because drop
                // adds these values to its totals.
                beforeDropSsidRx = getSsidRx();
                beforeDropSsidTx = getSsidTx();
                curNet.drop();
            }

            // new ssid
            ssidStartRx = this_sessionRx;
            ssidStartTx = this_sessionTx;

            ssid = nowssid;
            bssid = nowbssid;

            logDb("WIFISSID", "" + ssid);
            logDb("WIFIBSSID", "" + bssid);

            useNetwork(ssid);
        }
    }

    /**
     * Matches by SSID only, so different BSSIDs with the same SSID share one stats object. An
     * unmatched SSID gets new stats that load their stored totals in the WifiNetworkStats
     * constructor.
     */
    private void useNetwork(String newSsid) {
        if (ESLog.on) {
            Log.i(DataCounter.TAG, "useNetwork******* ******************");
        }
        WifiNetworkStats wns;
        for (int n = 0; n < networks.size(); n++) {
            wns = networks.elementAt(n);
            // Null entries are logged and skipped rather than ending the search.
            if (wns != null) {
                if (wns.ssid.compareTo(newSsid) == 0) {
                    curNet = wns;
                    curNet.onSwitch();
                    return;
                }
            } else {
                if (ESLog.on) {
                    Log.i(DataCounter.TAG, "******************************** null in vector******************");
                }
            }
        }
        WifiNetworkStats newap = new WifiNetworkStats(this, newSsid);
        networks.add(newap);
        curNet = newap;
        curNet.onSwitch();
    }

    private class onWifiChange extends BroadcastReceiver {
        private CountInterface ci = null;

        private onWifiChange(CountInterface _ci, Context _context) {
            ci = _ci;
            context = _context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifimanager != null) {
                WifiInfo wi = wifimanager.getConnectionInfo();
                int rssi = wi.getRssi();
                // Every received broadcast of the filtered kinds adds one sample, so frequent
                // broadcasts weigh the average more.
                rssi_last = rssi;
                // calculate sum
                rssi_sum += rssi;
                rssi_samples++;
            }
            // Polls this counter directly, without DataCounter's throttle.
            ci.poll(context);
        }
    }

    private String dumpWifiNetworksToString() {
        if (ESLog.on) {
            Log.i(DataCounter.TAG, "dumpWifiNetworksToString " + networks.size());
        }
        String ret = "";

        // Per network, the listing gives its stored totals and the combined total, which includes
        // the live bytes only for curNet, plus its accumulated connected time.
        ret += "Total Transfers " + getTxRxText();

        if (curNet != null) {
            ret += "\nCurrent wlan " + curNet.ssid;
            ret += "\nCurrent transfers " + curNet.getTotalCombinedTransfers();
        }

        ret += "\n";
        ret += "\nRecent wlan networks" + "\n";

        WifiNetworkStats wns;
        for (int n = 0; n < networks.size(); n++) {
            wns = networks.elementAt(n);
            ret += wns.ssid + "";
            ret += "\n rxTot: " + wns.totalRx;
            ret += "\n txTot: " + wns.totalTx;
            ret += "\n  curNet.getTotalCombinedTransfers() " + wns.getTotalCombinedTransfers();
            ret += "\n Total transfers: " + (wns.totalRx + wns.totalTx);
            ret += "\nConnected to this total: " + wns.getActiveTimeTotal();
            ret += " ||\n                   ";
        }

        return ret;
    }

}
