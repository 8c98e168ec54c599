/*
 * Counts received and transmitted bytes for one network interface by polling cumulative byte
 * counters read from files named after the interface. Each poll reads both counters, adds their
 * growth since the last reading to the current session, and treats the interface as up when the
 * files can be read. Session counts are periodically folded into all-session totals and logged to
 * a per-interface database on background threads. Up and down transitions call onActivate and
 * onDrop, which subclasses extend, and poll holds the DataCounter lock throughout.
 */
package com.obdara.android.datacounter.counter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.datacounter.logdb.DataCounterDb;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

/**
*  Interface and base class counting datatransfers for an android device.
* 
*/
public class CountInterface {

    protected DataCounter dataCounter;
    /**
     * Bytes counted since the last doRxTx, which moves them into all_sessionsRx/Tx and zeroes
     * them.
     */
    long this_sessionRx;
    long this_sessionTx;
    /**
     * Share of the session bytes counted while offload was forced for this interface's kind.
     */
    private long this_sessionBusyRx;
    private long this_sessionBusyTx;
    
    /**
     * Folded totals of earlier sessions; subclasses may seed them in their constructors.
     */
    long all_sessionsRx;
    long all_sessionsTx;
    
    int lac;
    int cid; 
    private String ifName = null;
    
    /**
     * Last raw counter reading; -1 means nothing has been read yet, so the first reading adds
     * zero.
     */
    private long RXlast = -1;
    private long TXlast = -1;
    
    private Time activated;
    
    private boolean active = false;
    
    protected long totalactivems = 0;

    /**
     * Minute of the hour, 0 to 59, of the last periodic flush.
     */
    private int lastrxtxwrite = 0;
    
    boolean isWifi = false;
    boolean isWimax = false;
    protected boolean isWimaxOn = false;
    
    long rssi_sum = 0;
    long rssi_samples =0;
    long rssi_last = 0;
    
    private long resettxpoint = 0;
    private long resetrxpoint = 0;
    
    CountInterface(DataCounter dataCounter) {
        this.dataCounter = dataCounter;
        this_sessionRx = 0;
        this_sessionTx = 0;
        this_sessionBusyRx = 0;
        this_sessionBusyTx = 0;
        all_sessionsRx = 0;
        all_sessionsTx = 0;
        lac = -1;
        cid = -1;
        rssi_last = 0;
        rssi_samples = 0;
        rssi_sum = 0;
    }
    
    /**
     * Each call starts its own thread that opens the database, adds one entry and closes it, so
     * separate calls are not ordered against each other. ifName and isWimaxOn are read when the
     * thread runs, not when logDb is called.
     */
    void logDb(final String event, final String value)
    {
     // This is done on another thread so we don't block the touch screen event queue.
        Thread t = new Thread(new Runnable() {
            public void run() {   
                
                String ifx = ifName;
                // When the WimaxOn preference is set on a non-Wi-Fi interface, entries go to the
                // wimax0 database instead of the interface's own.
                if (isWimaxOn && !isWifi)
                    ifx = "wimax0";                
                
                DataCounterDb db = new DataCounterDb(dataCounter.context);
                
                db.open(ifx);
                db.createEntry(event, value);
                db.close();
            }
         }
       );        
        t.start();
    }    
    
    public long getTotalRx() {
            // The session part plus folded earlier sessions, so folding in doRxTx leaves this
            // total unchanged.
            return this_sessionRx-resetrxpoint+all_sessionsRx;
    }
    
    public long getTotalTx() {
            return this_sessionTx-resettxpoint+all_sessionsTx;
    }

    public long getTotalCombinedTransfers() {
        return getTotalRx()+getTotalTx();
    }    
    
    public long getTotalCombinedMB() {
        long ret = getTotalCombinedKB();
        // Equals floor division of KB by 1024; for 3,500,000 bytes, KB is 3417 and this gives
        // (3417 - 345) / 1024 = 3.
        return (ret-(getTotalCombinedKB()%1024L))/1024L;   
    }
    
    public long getTotalCombinedKB() {
        return getTotalCombinedTransfers()/1024L;
    }      
    
    public long getMB_KB() {
        long ret = getTotalCombinedTransfers();
        // Kilobytes left over after whole megabytes; for 3,500,000 bytes it is 3417 % 1024 = 345,
        // pairing with getTotalCombinedMB's 3.
        return (ret/1024L)%1024L;
    }        
        
    public long getSessionRx() {
        return this_sessionRx;
    }

    public long getSessionTx() {
        return this_sessionTx;
    }    

    public long getSessionBusyRx() {
        return this_sessionBusyRx;
    }

    public long getSessionBusyTx() {
        return this_sessionBusyTx;
    }
    


    
    public String getName()
    {
        return getIfName();
    }
    
    //Actual check method.
    public void poll( Context context )
    {
        // Holds the DataCounter lock for the whole poll, so the readings, flushes and transition
        // callbacks of one poll all run under it.
        dataCounter.getLock();
        if (ESLog.on)
        Log.i(DataCounter.TAG,"polling interface "+getIfName());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        boolean wimaxforced = prefs.getBoolean("WimaxForcedOn", false); 
        boolean wififorced = prefs.getBoolean("WlanForcedOn", false);
        isWimaxOn = prefs.getBoolean("WimaxOn", false);
 
        // Captured before ReadFiles sets the active flag, so comparing the two values reveals an
        // up or down transition.
        boolean wasActive = isActive();
        ReadFiles(wimaxforced,wififorced);
        
        // every 10 minutes store the currently handled rx and tx
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        int minutesSinceWrite = minute - lastrxtxwrite;
        // Flushes when more than ten minutes have passed within the hour or the hour has wrapped;
        // after a write at minute 50, minute 5 gives -45 and flushes, while minute 58 gives 8 and
        // does not.
        if ((minutesSinceWrite<0) || (minutesSinceWrite>10))
        { 
            doRxTx();
            lastrxtxwrite = minute;
        }        
        
        if (isActive())
            if (ESLog.on)
            Log.i(DataCounter.TAG,"active");
        
        if (!wasActive)
            if (active) {
                if (ESLog.on)
                Log.i(DataCounter.TAG,"calling onActivate");
                onActivate();
        }
        
        if (wasActive)
            if (!isActive()) {
                // Flushes before onDrop so the ended session is logged and folded; onDrop's own
                // doRxTx then sees zero counts and logs nothing.
                doRxTx();
                if (ESLog.on)
                Log.i(DataCounter.TAG,"calling onDrop");
                onDrop();
            }
        doInterfaceSpecifics();
        dataCounter.releaseLock();
    }
    
    private void doRxTx()
    {
        Time now = new Time();
        now.setToNow();
        
        if (this_sessionRx>0)
        logDb("RXINFO","rx:"+this_sessionRx); 
        if (this_sessionTx>0)
        logDb("TXINFO","tx:"+this_sessionTx);                
        if (this_sessionBusyRx>0)
        logDb("RXBUSY","busyrx:"+this_sessionBusyRx); 
        if (this_sessionBusyTx>0)
        logDb("TXBUSY","busytx:"+this_sessionBusyTx); 
        if (ESLog.on)
            Log.i(DataCounter.TAG,"doRxTx:"+ifName+" all_sessionsRx:"+all_sessionsRx+" all_sessionsTx:"+all_sessionsTx+" this_sessionRx:"+this_sessionRx+" this_sessionTx:"+this_sessionTx);
        // Folding keeps getTotalRx/Tx unchanged while resetting the session counters reported by
        // getSessionRx/Tx.
        all_sessionsRx = all_sessionsRx + this_sessionRx;
        all_sessionsTx = all_sessionsTx + this_sessionTx; 
        this_sessionRx = 0;
        this_sessionTx = 0;
        this_sessionBusyRx = 0;
        this_sessionBusyTx = 0;    
    }
    
    //Called with interface destroyed text in logdb.
    public void onDrop()
    {
        Time now = new Time();
        now.setToNow();
        // Needs activated to have been set by onActivate; poll only calls onDrop after an up state
        // whose transition already called onActivate.
        final long deltams = now.toMillis(true)-activated.toMillis(true);
        
        totalactivems += deltams; 
        
        logDb("DROPPED","device down");         
        doRxTx();
    }
    
    //Called with interface started text in logdb.
    public void onActivate() {
        activated = new Time();
        activated.setToNow();
        logDb("ACTIVATED","device up");
        if (ESLog.on)
        Log.i(DataCounter.TAG,"onActivate:"+ifName);
        rssi_sum = 0;
        rssi_samples = 0;
        rssi_last = 0;
    }    

    public void doInterfaceSpecifics()
    {
       // place holder to be overriden by sub classes.
    }
    
    private long readAndParseLongFromFile(String filename) throws IOException {
        long value;
        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(filename),200);
        try
        {
        String unbuf = "";
        int n=0;
        while (n!=-1)
        {
            n = buf.read();
            // Keeps only bytes from 0x2F to 0x39, the '/' character and the digits, so a trailing
            // newline or spaces are dropped before parsing; the -1 returned at end of stream ends
            // the loop.
            if ((n>0x2E) && (n<0x3A))  {
                unbuf=unbuf+(char)n;
            }
        }
        value = Long.parseLong(unbuf);
        }
        finally {
            buf.close();
        }
        return value;
    }
    
    private void ReadFiles(boolean wimaxforced, boolean wififorced) {
        
        boolean offload = false;
        
        // Offload is set when the forced preference matches this interface's kind, Wi-Fi or WiMAX,
        // and the deltas are then also added to the busy counters.
        if ((isWifi && wififorced) || (isWimax &&wimaxforced))
            offload = true;
        try       {

            String fileNameRx = DataCounter.NetDirectoryPrefix + getIfName() + DataCounter.RxBytesPostfix;
            long reading = readAndParseLongFromFile(fileNameRx);
            long deltax = reading - RXlast;
            // A reading below the previous one counts as zero growth; for example, RXlast 1500 and
            // a reading of 200 add 0 and leave RXlast at 200, while 1000 followed by 1500 adds
            // 500.
            if ((deltax<0)||(RXlast==-1))
                deltax = 0;
            this_sessionRx += deltax;
            if (ESLog.on)
                Log.i(DataCounter.TAG,"Reading rxtx from "+fileNameRx+" this_sessionRx:"+this_sessionRx+" dtx "+reading+" RXlast "+RXlast);
            if (offload)
                this_sessionBusyRx += deltax;
            RXlast = reading;
            
            String fileNameTx = DataCounter.NetDirectoryPrefix + getIfName() + DataCounter.TxBytesPostfix;
            reading = readAndParseLongFromFile(fileNameTx);
            deltax = reading - TXlast;
            if ((deltax<0)||(TXlast==-1))
                deltax = 0;
            this_sessionTx += deltax;
            if (ESLog.on)
                Log.i(DataCounter.TAG,"Reading txtx from "+fileNameTx+" this_sessionTx"+this_sessionTx+" dtx "+reading+" TXlast "+TXlast);
            if (offload)
                this_sessionBusyTx += deltax;
            TXlast = reading;
            
            // Reaching here means both files were read, and that alone marks the interface up.
            setActive(true);
            
        }
        catch (FileNotFoundException e) {
            if (ESLog.on)
            Log.i(DataCounter.TAG,"couldn't read rxtx from file, interface down or never existed "+ifName);
            // A missing counter file marks the interface down; other I/O errors leave the active
            // flag as it was.
            setActive(false);
        }
        catch (IOException e) {
            if (ESLog.on) 
            Log.e("EasySmart",""+e.getMessage());
        }
    }
    
    public String extraInfo()
    {
        return "plain counter";
    }
    
    public void setIfName( String ifName ) {
        this.ifName = ifName;
    }
    
    public String getIfName() {
        return ifName;
    }

    public void setActive( boolean active ) {
        this.active = active;
    }
    
    public boolean isActive() {
        return active;
    }    
    
    public String getRxText()
    {
        String ret = "";
        ret = ret + "Rx Ses: "+getSessionRx()+
        " tot:"+getTotalRx();
        return ret;        
    }
    
    public String getTxText()
    {
        String ret = "";
        ret = ret + "Tx Ses: "+getSessionTx()+
        " tot:"+getTotalTx();
        return ret;        
    }    
    
    public String getTxRxText()
    {
        String ret = ""+ (getTotalRx()+getTotalTx());
        return ret;        
    }

}
