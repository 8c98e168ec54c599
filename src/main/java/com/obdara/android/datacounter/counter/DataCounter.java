/*
 * Creates one byte counter per known Linux interface name, writes device and identity strings into
 * the "common" database, and then, once startReceiving is called, starts polling and sending. Two
 * event sources feed createPollCounters: a FileObserver on /sys/class/net/ and a receiver for
 * Wi-Fi and connectivity broadcasts. It throttles them and polls every counter on a short-lived
 * thread. A Handler runnable first fires 30 seconds after start, then reschedules itself by the
 * configured number of hours; each run sends the database and calls each counter's
 * doInterfaceSpecifics. startReceiving and stopReceiving are guarded by the activated flag, so
 * repeated calls of either do nothing.
 */
package com.obdara.android.datacounter.counter;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.Utils;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.datacounter.logdb.DataCounterDb;

import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Semaphore;

/**
 * DataCounter is main class for monitoring Rx and Tx usage from different interfaces like cellular/wlan. It creates instances of CountInterface classes:
 * GsmCountInterface, CdmaCountInterface and WifiCountInterface.
 * 
 * 
 */
public class DataCounter {
    /**
     * Type codes used only by addWatchInterface to pick the counter subclass; any other value
     * falls through to the generic CountInterface.
     */
    private static final int WIFI = 1;
    private static final int GSM = 2;
    private static final int CDMA = 3;
    Context context;
    /**
     * Filled in constructor order and never shrunk here; the poll thread and the send runnable
     * both iterate it by index.
     */
    public Vector<CountInterface> counters;
    static String NetDirectoryPrefix = "/sys/class/net/";
    static String RxBytesPostfix = "/statistics/rx_bytes";
    static String TxBytesPostfix = "/statistics/tx_bytes";
    public static String TAG = "EasySmart";

    private FileWatch fw;
    private boolean activated; // is file observering active?
    private Semaphore lock = null;
    private IntentFilter connectionFilter = null;
    private Handler handler = null;

    private DataCounterDb db = null;

    public DataCounter(Context ctx, Activity act) {
        handler = new Handler();
        // One permit, shared by addWatchInterface and getLock/releaseLock, so only one holder at a
        // time can be inside either.
        lock = new Semaphore(1); // Permissions is 1. used in
                                 // addWatchInterface

        context = ctx;
        counters = new Vector<CountInterface>();

        // create counters
        addWatchInterface("eth0", WIFI);
        addWatchInterface("wlan0", WIFI);
        addWatchInterface("rmnet0", GSM);
        addWatchInterface("pdp0", GSM);
        addWatchInterface("rmnet0", CDMA);
        addWatchInterface("wimax0", CDMA);
        addWatchInterface("uwbr0", CDMA);
        addWatchInterface("ppp0", CDMA);

        // init connection filter for wifi events
        connectionFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        connectionFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        connectionFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        connectionFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        connectionFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        connectionFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        connectionFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // create new database file
        db = new DataCounterDb(context);
        // The database is opened only for these identity entries and closed again at the end of
        // the constructor; sendPollCounters later uses the same db object.
        db.open("common");

        db.createEntry("DEVICEBUILD",
                ""
                        + Build.BOARD
                        + " "
                        + Build.BOOTLOADER
                        + " "
                        + Build.BRAND
                        + " "
                        + Build.CPU_ABI
                        + " "
                        + Build.CPU_ABI2
                        + " "
                        + Build.DEVICE
                        + " "
                        + Build.DISPLAY
                        + " "
                        + Build.FINGERPRINT
                        + " "
                        + Build.HARDWARE
                        + " "
                        + Build.HOST
                        + " "
                        + Build.HOST
                        + " "
                        + Build.ID
                        + " "
                        + Build.MANUFACTURER
                        + " "
                        + Build.MODEL
                        + " "
                        + Build.PRODUCT
                        + " "
                        + Build.RADIO
                        + " "
                        + Build.TAGS
                        + " "
                        + Build.VERSION.RELEASE);
        db.createEntry("DEVICE", "board:" + Build.BOARD + " brand:" + Build.BRAND + " manufacturer:" + Build.MANUFACTURER + " device:"
                + Build.DEVICE + " serial:" + Build.SERIAL + " model:" + Build.MODEL);
        db.createEntry("BUILD", "codename:" + Build.VERSION.CODENAME + " incremental:" + Build.VERSION.INCREMENTAL + " version:"
                + Build.VERSION.RELEASE);

        String name = "";
        String clientid = "";
        String devid = "";

        name = Build.MODEL;
        // ANDROID_ID is passed through Utils.addLeadingZero with width 16 before being stored as
        // clientid.
        clientid = Utils.addLeadingZero(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID), 16); // 16
                                                                                                                              // numbers
        TelephonyManager tp = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service devid stays the empty string, and the IDS entry is still
        // written.
        if (tp != null) {
            tp.getSubscriberId();
            devid = tp.getDeviceId();
        }

        db.createEntry("IDS", "clientid:" + clientid + " name:" + name + " devid:" + devid);

        db.close();
    }

    /**
     * Gets the lock.
     */
    void getLock() {
        // If the wait is interrupted, the error is logged and the method returns without holding a
        // permit.
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            if (ESLog.on)
                Log.e("EasySmart", "" + e.getMessage());
        }
    }

    /**
     * Release lock.
     */
    void releaseLock() {
        lock.release();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Start receiving.
     */
    public void startReceiving() {
        if (ESLog.on)
            Log.i("EasySmart", "DataCounter startReceiving");
        // The flag makes a second start a no-op, so the observer, the receiver and the first send
        // timer are set up once per start/stop cycle.
        if (!activated) {
            activated = true;
            // A new observer is created on each start; keeping it in the field is what lets
            // stopReceiving stop the same instance.
            FileWatch fw = new FileWatch(NetDirectoryPrefix, this);
            this.fw = fw;
            fw.startWatching();
            // wifinotifier is a field initializer, so it already exists when the constructor body
            // runs and is never null here.
            context.registerReceiver(wifinotifier, connectionFilter);
            createSendCounters();
        }
    }

    /**
     * Stop receiving.
     */
    public void stopReceiving() {
        if (ESLog.on)
            Log.i("EasySmart", "DataCounter stopReceiving");
        if (activated) {
            activated = false;
            fw.stopWatching();
            context.unregisterReceiver(wifinotifier);
            // Removes any pending send run; a later startReceiving posts a fresh one 30 seconds
            // out.
            handler.removeCallbacks(sendPollCounters);
        }
    }

    private Date lastpollcreate = new Date();

    /**
     * Create the poll counters.
     */
    public void createPollCounters() {
        // Date.getTime is in milliseconds, so POLLMININTERVAL of 10 means requests closer than 10
        // ms to the last accepted one are dropped. For example, accepted at 1000 ms, skipped at
        // 1005, accepted again at 1010.
        Date now = new Date();
        if (now.getTime() - lastpollcreate.getTime() >= POLLMININTERVAL) {
            lastpollcreate = now;
            if (ESLog.on) {
                Log.i(TAG, "createPollCounter");
            }
            // Polling runs off the calling thread, which is a FileObserver thread or the
            // receiver's thread, so neither is blocked by the counters' poll work.
            Thread t = new Thread(new runPollCounters(context));
            t.start();
        }
    }

    private static final int POLLMININTERVAL = 10;

    private class runPollCounters implements Runnable {
        private runPollCounters(Context context) {
        }

        public void run() {
            try {
                // Waits 300 ms before reading; if interrupted it logs and still polls.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                if (ESLog.on)
                    Log.e("EasySmart", "" + e.getMessage());
            }
            for (int n = 0; n < counters.size(); n++) {
                counters.elementAt(n).poll(context);
            }
        }

    }

    /**
     * FileObserver implementation to receive update events from Linux system interface byte counters for different hardware interfaces like wlan/cellular.
     */
    private class FileWatch extends FileObserver {
        /**
         * FileObserver(path) watches all event types on the directory itself; the DataCounter
         * argument is not stored.
         */
        private FileWatch(String path, DataCounter dataCounter) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            // Every event, whatever its type or file, becomes a throttled request to poll all
            // counters.
            createPollCounters();
        }
    }

    /**
     * Create sendCounters update, associated with timer.
     */
    private Runnable sendPollCounters = new Runnable() {
        public void run() {
            // Interval comes from the config item counter_update_interval_h with a default of 12
            // hours.
            int interval = ConfigXmlParser.getConfigXmlParser(context).itemInt("counter_update_interval_h", 12); // in
                                                                                                                 // hours
            if (interval > 0) { // if 0, then don't send anything.
                // check we are not in roaming
                ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

                // Sending is skipped when there is no active network, when it is roaming, or when
                // it is mobile on 1xRTT.
                if ((activeInfo != null) && !activeInfo.isRoaming() // not in
                                                                    // roaming
                        && !((activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (activeInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT))) { // not
                                                                                                                                                                  // 1xRTT
                    if (ESLog.on) {
                        Log.i(TAG, "******** SENDPOLLCOUNTERS ********");
                    }
                    // push datacounter info to remote server and
                    // iterate all counters
                    String sendid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Without an ANDROID_ID the file send is skipped, but the per-interface
                    // specifics below still run.
                    if (sendid != null) {
                        if (ESLog.on) {
                            Log.i(TAG, "Sending counter data with id : " + sendid);
                        }
                        db.sendFile(sendid);
                    }
                    for (int n = 0; n < counters.size(); n++) {
                        // For Wi-Fi counters this is where SSID changes are detected and
                        // per-network totals are closed or opened.
                        counters.elementAt(n).doInterfaceSpecifics();
                    }
                } else {
                    if (ESLog.on) {
                        Log.e("EasySmart", "send poll counters cancelled because of roaming or 2G network");
                    }
                }
                // Reposted whether or not this run sent anything, so a roaming period only delays
                // sending by one interval. With the default 12 this is 12*60*60*1000 = 43,200,000
                // ms.
                handler.postDelayed(sendPollCounters, interval * 60 * 60 * 1000); // hours
            }
        }
    };

    private void createSendCounters() {
        // The first run is 30 seconds after startReceiving; later runs use the configured hour
        // interval.
        handler.postDelayed(sendPollCounters, 30 * 1000); // 30 seconds after
                                                          // startup
    }

    /**
     * Add the watch as system provided file interface.
     * 
     * @param interfacelinuxname
     *            the interfacelinuxname
     * @param type
     *            the type
     */
    private void addWatchInterface(String interfacelinuxname, int type) {
        try {
            // If interrupted, construction continues without a permit.
            lock.acquire();
        } catch (InterruptedException e) {
            if (ESLog.on)
                Log.e("EasySmart", "" + e.getMessage());
        }
        CountInterface newcounter = null;
        try {
            // Any exception from a constructor is swallowed and the name is skipped. For example,
            // GsmCountInterface casts the cell location to GsmCellLocation, so on a non-GSM device
            // no GSM counter is added.
            if (type == WIFI) {
                newcounter = new WifiCountInterface(this);
            } else if (type == GSM) {
                newcounter = new GsmCountInterface(this);
            } else if (type == CDMA) {
                newcounter = new CdmaCountInterface(this);
            } else {
                // generic
                newcounter = new CountInterface(this);
            }
        } catch (Exception e) {
        }
        if (newcounter != null) {
            newcounter.setIfName(interfacelinuxname);
            counters.add(newcounter);
            if (ESLog.on) {
                Log.i(TAG, "Created new counter for " + interfacelinuxname + " type " + type);
            }
        }
        lock.release();
    }

    /**
     * Gets the count.
     * 
     * @return the count
     */
    public int getCount() {
        // Returns 0 rather than throwing if the public counters field was set to null.
        if (counters == null) {
            return 0;
        }
        return counters.size();
    }

    /**
     * Declared last but initialized with the other field initializers before the constructor body,
     * so it is usable from startReceiving.
     */
    private DataLogWifiEventNotifier wifinotifier = new DataLogWifiEventNotifier(this);
}
