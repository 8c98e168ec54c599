/*
 * Keeps one SQLite table of cell identities keyed by sid, nid, bts_id, lac and cid. Each row holds
 * a position stored as degrees times 1,000,000, an accuracy, a MAC string and an attempts counter.
 * One helper per process opens the database once and precompiles the insert. insert falls back to
 * updateLocation when the key already exists, and updateLocation only replaces a stored position
 * with a more accurate one. Readers turn rows back into HotSpot entries or a Location, skipping
 * rows whose lat, long and accuracy are all zero.
 */
package com.obdara.android.cm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import com.obdara.android.cm.hotspot.HotSpot;
import com.obdara.android.cm.hotspot.HotSpotList;

public class WifiDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "wifidata";
    /**
     * Computed at class load through Utils.getDBPath, so Utils.mCtx has to be set before this
     * class is first used while logging is on.
     */
    private static final String DB_NAME = Utils.getDBPath("wifi.db");
    private static final String DB_CREATE_SQL = "CREATE TABLE " + TABLE + "(sid integer, nid integer, bts_id integer, lac integer, cid integer, attempts integer, lat integer, long integer, accuracy integer, mac string,primary key(sid, nid, bts_id, lac, cid))";
    /**
     * Any change of this number makes onUpgrade drop and recreate the table, discarding every
     * stored row.
     */
    private static final int DB_VERSION = 7;


    /**
     * Ten placeholders, bound in insert in the column order of DB_CREATE_SQL.
     */
    private static final String INSERT = "INSERT INTO " + TABLE + " values(?,?,?,?,?,?,?,?,?,?)";
    private static final String ARGS = "sid=? and nid=? and bts_id=? and lac=? and cid=?";

    private SQLiteDatabase mDb;
    private SQLiteStatement insertStmt;

    private static volatile WifiDbHelper instance = null;

    /**
     * Opens the writable database at once, which runs onCreate or onUpgrade when needed, and
     * compiles the statement that every insert call reuses.
     */
    private WifiDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mDb = this.getWritableDatabase();
        insertStmt = mDb.compileStatement(INSERT);
    }

    /**
     * Double-checked locking on the volatile field creates at most one helper; only the first
     * caller's context is used to build it.
     */
    public static WifiDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (WifiDbHelper.class) {
                if (instance == null) {
                    instance = new WifiDbHelper(context);
                }
            }
        }
        return instance;
    }

    public void insert(String sid, String nid, String bts_id, String lac, String cid, double latitude, double longitude, double accuracy, String mac) {
        insertStmt.bindString(1, sid);
        insertStmt.bindString(2, nid);
        insertStmt.bindString(3, bts_id);
        insertStmt.bindString(4, lac);
        insertStmt.bindString(5, cid);
        // A new row starts with zero attempts. Coordinates are scaled by 1,000,000, so 52.52 is
        // stored as 52520000.
        insertStmt.bindDouble(6, 0);
        insertStmt.bindDouble(7, latitude * 1000000);
        insertStmt.bindDouble(8, longitude * 1000000);
        insertStmt.bindDouble(9, accuracy);
        insertStmt.bindString(10, mac);
        try {
            insertStmt.execute();
        } catch (SQLiteConstraintException e) {
            if (ESLog.on) {
                Log.i("EasySmart", "Ignore attempt to insert duplicate location. Set valid instead");
            }
            updateLocation(new String[]{sid, nid, bts_id, lac, cid}, 0, latitude, longitude, accuracy, mac);
        }
    }

    /**
     * Returns the attempts of the matching row, or the sentinel when none matches; update relies
     * on that sentinel to skip missing rows.
     */
    public int getLocationAttemptsCounter(String[] params) {
        int attempts = 1073741823; // returned when no row matches
        Cursor c = mDb.query(TABLE, new String[]{"attempts"}, ARGS, params, null, null, null);

        if (c.moveToFirst()) {
            attempts = c.getInt(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return attempts;
    }

    /**
     * Returns the stored accuracy of the matching row, or -1 when none matches.
     */
    public int getLocationAccuracy(String[] params) {
        int accuracy = -1; // default
        Cursor c = mDb.query(TABLE, new String[]{"accuracy"}, ARGS, params, null, null, null);

        if (c.moveToFirst()) {
            accuracy = c.getInt(0);
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return accuracy;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + TABLE);
        onCreate(db);
    }

    /**
     * Adds value to the attempts of an existing row; with no matching row nothing is written.
     */
    public void update(String[] params, int value) {
        int attempts = getLocationAttemptsCounter(params);

        if (attempts < 1073741823) {
            ContentValues args = new ContentValues();
            args.put("attempts", attempts + value);
            mDb.update(TABLE, args, ARGS, params);
        }
    }

    /**
     * Always resets attempts to 0 and stores mac. Coordinates and accuracy change only when the
     * stored accuracy is 0, or when the new one is non-zero and smaller: stored 50 with new 20 is
     * replaced, while new 0 is ignored. With no row, the accuracy read is -1, no position is set
     * and the update matches nothing.
     */
    void updateLocation(String[] params, int value, double latitude, double longitude, double accuracy, String mac) {
        ContentValues args = new ContentValues();
        args.put("attempts", 0);
        args.put("mac", mac);

        int currentAccuracy = getLocationAccuracy(params);

        if ((currentAccuracy > accuracy && accuracy != 0) || currentAccuracy == 0) {
            args.put("lat", latitude * 1000000);
            args.put("long", longitude * 1000000);
            args.put("accuracy", accuracy);
        }

        mDb.update(TABLE, args, ARGS, params);
    }

    /**
     * Appends, without clearing the list, a HotSpot built from the scaled integer lat and long of
     * every row where at least one of lat, long or accuracy is non-zero.
     */
    public void wifiLocations(HotSpotList wifiList) {
        Cursor c = mDb.query(TABLE, new String[]{"lat", "long", "accuracy"}, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                if (c.getInt(0) != 0 || c.getInt(1) != 0 || c.getInt(2) != 0) {
                    HotSpot wifiSpot = new HotSpot(c.getInt(0), c.getInt(1));

                    wifiList.add(wifiSpot);
                }
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Returns the first row for this MAC with a non-zero lat, long or accuracy, divided back to
     * degrees (52520000 gives 52.52), or null when there is none.
     */
    public Location getLocationByMacAddress(String mac)
    {
        Location location = null;

        Cursor c = mDb.query(TABLE, new String[]{"lat", "long", "accuracy"}, "mac=?", new String[]{mac}, null, null, null);
        if (c.moveToFirst()) {
            do {
                if (c.getInt(0) != 0 || c.getInt(1) != 0 || c.getInt(2) != 0) {

                    location = new Location("EasySmart");
                    location.setLatitude(c.getDouble(0) / 1000000);
                    location.setLongitude(c.getDouble(1) / 1000000);
                    location.setAccuracy(c.getInt(2));
                    break;
                }
            }while(c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }
        return location;
    }
}
