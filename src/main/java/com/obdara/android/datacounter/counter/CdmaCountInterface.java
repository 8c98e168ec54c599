/*
 * Extends the cellular counter for CDMA, saving its totals under the key "CDMA" and adding
 * base-station details. extraInfo appends the current station's id, position, network id and
 * system id. Each poll logs a CELLID entry only when the serving base station changes.
 */
package com.obdara.android.datacounter.counter;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;

public class CdmaCountInterface extends CellularCountInterface {
    
    /**
     * Starts at -1 so the first base station id read differs from it and gets logged.
     */
    private int last_base_id = -1;

    CdmaCountInterface(DataCounter datacounter) {
        super(datacounter, "CDMA");
        CdmaCellLocation cellLocation = (CdmaCellLocation) tm.getCellLocation(); 
        // Marks the counter as WiMAX, so when the WimaxForcedOn preference is set, ReadFiles also
        // adds this interface's traffic to the busy counters.
        isWimax = true;
        last_base_id = -1; 
        tm.getCellLocation();
        
    }
    
    public String extraInfo()
    {
        String ret = super.extraInfo();
        
        CellLocation cellLocation = tm.getCellLocation();
        // Any other location type, or none, leaves only the parent's cell type text.
        CdmaCellLocation location = cellLocation instanceof CdmaCellLocation ? (CdmaCellLocation)cellLocation : null;
        
        if (location!=null) {
            int base_id = location.getBaseStationId();
            int slat = location.getBaseStationLatitude();
            int slon = location.getBaseStationLongitude();
            int nid = location.getNetworkId();
            int sid = location.getSystemId();
            ret =       ret + " base_id:"+base_id;
            ret =       ret + " slat:"+slat;
            ret =       ret + " slon:"+slon;
            ret =       ret + " nid:"+nid;
            ret =       ret + " sid:"+sid;
        }
        return ret;
    }
    
    public void doInterfaceSpecifics()
    {
        
        super.doInterfaceSpecifics();
        
        CdmaCellLocation location = null;
        
        CellLocation cellLocation = tm.getCellLocation();
        if (cellLocation instanceof CdmaCellLocation) {
            location = (CdmaCellLocation)cellLocation;
        }
        if (location!=null) {
            int base_id = location.getBaseStationId();
            int slat = location.getBaseStationLatitude();
            int slon = location.getBaseStationLongitude();
            int nid = location.getNetworkId();
            int sid = location.getSystemId();
            
            // Log only when the base station changes
            if (base_id!=last_base_id) {
                String lv = "";
                lv =       lv + " type:"+getCellType();
                lv =       lv + " base_id: "+base_id;
                lv =       lv + " slat: "+slat;
                lv =       lv + " slon: "+slon;
                lv =       lv + " nid: "+nid;
                lv =       lv + " sid: "+sid;
                logDb("CELLID",lv);
                // With the WimaxOn preference set, the station id is also logged under WIMAXBSID,
                // and logDb files both entries in the wimax0 database unless isWifi is set.
                if (isWimaxOn) 
                    logDb("WIMAXBSID",""+base_id);
                last_base_id = base_id;
            }
        } 
    }
}
