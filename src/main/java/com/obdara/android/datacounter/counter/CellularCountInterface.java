/*
 * Base counter for mobile data that keeps its all-session totals across instances. The constructor
 * seeds the received, sent and active-time totals from the record stored under its key. onDrop
 * writes them back after the parent has folded the session in, so the totals keep growing from one
 * instance to the next. getCellType labels the current network type for names, extra info and
 * logs.
 */
package com.obdara.android.datacounter.counter;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import com.obdara.android.cm.R;
import com.obdara.android.datacounter.persistence.PersistedData;
import com.obdara.android.datacounter.persistence.StatsPersister;

public class CellularCountInterface extends CountInterface {
    /**
     * Key under which totals are loaded and saved; a subclass passes its own, such as "CDMA".
     */
    private String COUNTID = "NOTSETYET";
    TelephonyManager tm;

    CellularCountInterface(DataCounter dataCounter, String coid) {
        super(dataCounter);
        COUNTID = coid;
        tm=(TelephonyManager) dataCounter.context.getSystemService(Context.TELEPHONY_SERVICE);          
        //Let's get the persisted bandwidth usage value
        PersistedData dat = StatsPersister.loadLastData(COUNTID, dataCounter.context);
        // Only the totals are restored; session counts start at zero, so getTotalRx begins at the
        // stored value.
        all_sessionsRx = dat.totalRx;
        all_sessionsTx = dat.totalTx;
        totalactivems = dat.timeUp;
        
    }
    
    public String getName() {
         Resources res = dataCounter.context.getResources(); 
         // For example, if the resource string were "Cellular" on an HSPA network, the name would
         // be "Cellular HSPA".
         return res.getString(R.string.cellularname)+" "+getCellType();
    }
    
    protected String getCellType()
    {
        String ret = "";
        // Each listed type maps to its constant's name; any value not listed falls through to
        // "WIMAX".
        int nt = tm.getNetworkType();
        if (nt==TelephonyManager.NETWORK_TYPE_1xRTT)
            ret = ret+"1xRTT";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_CDMA)
            ret = ret+"CDMA";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_EDGE)
            ret = ret+"EDGE";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_EVDO_0)
            ret = ret+"EVDO_0";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_EVDO_A)
            ret = ret+"EVDO_A";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_GPRS)
            ret = ret+"GPRS";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_HSDPA)
            ret = ret+"HSDPA";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_HSPA)
            ret = ret+"HSPA";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_HSUPA)
            ret = ret+"HSUPA";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_IDEN)
            ret = ret+"IDEN";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_UMTS)
            ret = ret+"UMTS";
        else
        if (nt==TelephonyManager.NETWORK_TYPE_UNKNOWN)
            ret = ret+"UNKNOWN";
        else
            ret = ret+"WIMAX";
        return ret;
    }
    
    public String extraInfo()
    {
        String ret = "";
   
        ret = ret + " celltype:"+getCellType();
        return ret;
    }
    
    public void onDrop()
    {
        //Writing all_sessionsRx, all_sessionsTx values persistently
        super.onDrop();
        // Runs after super.onDrop, whose doRxTx has already added this session to
        // all_sessionsRx/Tx and whose time delta is already in totalactivems, so the saved record
        // includes the session that just ended.
        PersistedData dat = new PersistedData();
        dat.name = COUNTID;
        dat.totalRx = all_sessionsRx;
        dat.totalTx = all_sessionsTx;
        dat.timeUp = totalactivems;
        StatsPersister.saveData(dat, dataCounter.context);
    }
    
    public void onActivate()
    {
        super.onActivate();
    }
    
    public void doInterfaceSpecifics()
    {
       if (tm==null) {
           
       }        
    }

}
