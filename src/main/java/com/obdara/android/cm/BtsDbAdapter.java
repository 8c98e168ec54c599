/*
 * Reads busy-hour rows for one cell from the bts table and turns them into BtsData arrays. Each
 * public lookup opens the helper's database and runs one query. It copies start_time, end_time and
 * the wimax flag of each row, in start_time order, then closes both the cursor and the helper in a
 * finally block, so no connection stays open between calls. A lookup returns null when the
 * database cannot be opened or the query throws, and a one-element array holding a default BtsData
 * when no row matches.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.obdara.android.cm.emsc.EMSHandler;

/** helper class for operations easysmart bts db */ 
public class BtsDbAdapter {

    /**
     * Used to build the helper and, when the table is missing, to reach the "prefs"
     * SharedPreferences.
     */
    private final Context context;
    // Database fields
    private BtsDbHelper mDbHelper = null;
    /**
     * Set by each open() and only valid until close() runs at the end of the same lookup.
     */
    private SQLiteDatabase mDb = null;

    private final String BTS_TABLE = "bts";

    public BtsDbAdapter(Context ctx) {
        context = ctx;
        mDbHelper = new BtsDbHelper(context);
    }

    /**
     * Returns false instead of throwing when the helper cannot open the database, so the caller
     * skips the query and returns null.
     */
    private Boolean open() throws SQLiteException {
        try {
            mDb = mDbHelper.getReadableDatabase();
        } catch (SQLiteException ex) {
            if (ESLog.on)
                Log.v("Open database exception caught", ex.getMessage());
            return false;
        }
        return true;
    }

    private void close() {
        mDbHelper.close();
    }

    /**
     * Delegates creation to the helper; unlike the lookups, it neither opens nor closes a
     * connection here.
     */
    void createDatabase() {
        mDbHelper.createDatabase();
    }

    public BtsData[] getBusyHours(int lac, int cid) {
        BtsData[] ret = null;
        Cursor c = null;
        try {
            if (open()) {

                // Matches on both cell keys and sorts by start_time, so the array comes out in
                // ascending start order; the selected column order fixes the indices 2, 3 and 4
                // read below.
                c = mDb.query(BTS_TABLE, new String[] { "lac", "cid",
                        "start_time", "end_time", "wimax_flag" }, "lac=" + lac
                        + " and cid=" + cid, null, null, null, "start_time");
                int cnt = c.getCount();
                if (cnt >= 1) {
                    ret = new BtsData[cnt];
                    c.moveToFirst();

                    for (int i = 0; i < cnt; i++) {
                        ret[i] = new BtsData();
                        ret[i].startTime = c.getInt(2);
                        ret[i].endTime = c.getInt(3);

                        String wimax = c.getString(4);
                        if (ESLog.on)
                            Log.i("EasySmart", " wimax flag in db :" + wimax);
                        // Only "N" or "n" clears the flag; any other value, such as "Y", sets it.
                        if (wimax.equalsIgnoreCase("N")) {
                            if (ESLog.on)
                                Log.i("EasySmart", " wimax flag off");
                            ret[i].wimaxFlag = false;

                        } else {
                            if (ESLog.on)
                                Log.i("EasySmart", " wimax flag on");
                            ret[i].wimaxFlag = true;
                        }
                        c.moveToNext();
                    }
                } else {
                    // With no matching row the caller still gets one default BtsData, which tells
                    // an empty result apart from a failed lookup that leaves ret null.
                    ret = new BtsData[1];
                    ret[0] = new BtsData();
                }
                c.close();

            }
        } catch (Exception ex) {

            // A missing bts table removes the "BTS.DB" entry from the "prefs" preferences; ret
            // stays null for this call.
            if (ex.getMessage() != null && ex.getMessage().contains("no such table") ) {
                EMSHandler.log("bts table not found from bts.db");
                String key = "bts.db";
                key = key.toUpperCase();
                SharedPreferences prefs = context.getSharedPreferences("prefs",Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                e.remove(key);
                e.commit();
            }


            if (ESLog.on)
                Log.d("EasySmart", "BtsDbAdapter exception:" + ex.getMessage());
        } finally {
            // Closes the cursor here too when an exception skipped the close above; the helper is
            // closed whether or not open succeeded.
            if (c != null && !c.isClosed())
                c.close();
            close();
        }
        return ret;
    }

    public BtsData[] getBusyHours(int station_id, int sid, int nid) {
        BtsData[] ret = null;
        Cursor c = null;
        try {
            if (open()) {

                // Same lookup keyed on base_id, sid and nid; the extra selected column shifts
                // start_time, end_time and wimax_flag to indices 3, 4 and 5.
                c = mDb.query(BTS_TABLE, new String[] { "base_id",
                        "sid", "nid", "start_time", "end_time", "wimax_flag" },
                        "base_id=" + station_id + " and sid=" + sid + " and nid="
                                + nid, null, null, null, "start_time");
                int cnt = c.getCount();
                if (cnt >= 1) {
                    ret = new BtsData[cnt];
                    c.moveToFirst();

                    for (int i = 0; i < cnt; i++) {
                        ret[i] = new BtsData();
                        ret[i].startTime = c.getInt(3);
                        ret[i].endTime = c.getInt(4);

                        String wimax = c.getString(5);

                        if (ESLog.on)
                            Log.i("EasySmart", " wimax flag in db :" + wimax);
                        if (wimax.equalsIgnoreCase("N")) {
                            if (ESLog.on)
                                Log.i("EasySmart", " wimax flag off");
                            ret[i].wimaxFlag = false;

                        } else {
                            if (ESLog.on)
                                Log.i("EasySmart", " wimax flag on");
                            ret[i].wimaxFlag = true;
                        }
                        c.moveToNext();
                    }
                } else {
                    ret = new BtsData[1];
                    ret[0] = new BtsData();
                }
                c.close();

            }
        } catch (Exception ex) {
            // Unlike the other overload, every exception here is only logged and the preferences
            // are left alone, so the method returns null.
            if (ESLog.on)
                Log.d("EasySmart", "" + ex.getMessage());
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            close();
        }
        return ret;
    }
}
