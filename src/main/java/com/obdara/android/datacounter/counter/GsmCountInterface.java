package com.obdara.android.datacounter.counter;

import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * The GsmCountInterface class is the interface for accessing info from cellular GSM settings like CellLocation, CellTowerID, Time of connection.
 * CountInterface class is extended with GSM specific info. Only one instance of this class is created, but still this is separated from CountInterface for
 * "clarity".
 * 
 * 
 */
public class GsmCountInterface extends CellularCountInterface {
    // just add GSM specifics, no other functionality/callback
    // Uses CellLocation info and netinfo
    GsmCountInterface(DataCounter counter) {
        // Counters of this type are built inside addWatchInterface's try block, so the failing
        // cast below drops the counter.
        super(counter, "GSM");
        // the cast fails when the cell location is not a GSM one
        GsmCellLocation location = (GsmCellLocation) tm.getCellLocation();
        tm.getCellLocation();
    }

    @Override
    // return also LAC and CID
    public String extraInfo() {
        // Appends " lac:<n> cid:<n>" to the parent text only when a cell location is available.
        String ret = super.extraInfo();

        CellLocation cellLocation = tm.getCellLocation();
        GsmCellLocation location = cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : null;
        if (location != null) {
            int newlac = location.getLac();
            int newcid = location.getCid();
            ret += " lac:" + newlac + " cid:" + newcid;

        }
        return ret;
    }

    public void doInterfaceSpecifics() {
        super.doInterfaceSpecifics();

        GsmCellLocation location = null;

        // use the cell location only when it is a GSM one
        CellLocation cellLocation = tm.getCellLocation();
        // instanceof is false for null too, so both a missing and a non-GSM location leave
        // location null.
        if (cellLocation instanceof GsmCellLocation) {
            location = (GsmCellLocation) cellLocation;
        }

        if (location != null) {
            // avoid useless updates
            int newlac = location.getLac();
            int newcid = location.getCid();
            // lac and cid are logged only when one of them changes, e.g. lac 10 cid 5 to lac 10
            // cid 6.
            if ((newlac != lac) || (newcid != cid)) {
                lac = newlac;
                cid = newcid;
                logDb("CELLID", "lac:" + lac + " cid:" + cid);
            }
        }
    }

}
