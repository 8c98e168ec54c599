package com.obdara.android.cm.wispr.operatorlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.Utils;

/**
 * OperatorlistDb is used to store required operatorlist data into SQlite db.
 */

public class OperatorlistDb {

    public static final String KEY_NETWORKID = "networkid";
    static final String KEY_APID = "apid";
    public static final String KEY_REALMID = "realmid";
    public static final String KEY_ROAM_OUT = "roamout";

    static final String KEY_SSID = "ssid";
    static final String KEY_ROAM_IN = "roamin";
    static final String KEY_PROVISIONED = "provisioned";
    static final String KEY_PASSWORD = "password";
    private static final String KEY_PRIO = "prio";
    private static final String KEY_NAME = "name";
    private static final String KEY_ROAMING = "roamingtype";

    private static final String KEY_BEARERS = "bearers";
    private static final String KEY_LOGINMODULE = "loginmodule";
    private static final String KEY_SOURCE = "source";
    private static final String KEY_TRUSTED = "trusted";

    private static final String KEY_ROWID = "_id";
    private static final String TAG = "EasySmart";
    private SQLiteDatabase mDb;

    private static final String TABLE = "ImportedSsidTable";
    /**
     * Raising this drops and recreates the table on the next open, so all imported rows are lost.
     */
    private static final int DATABASE_VERSION = 7;
    private static final String DATABASE_NAME = Utils.getDBPath("operatorlistimported.db");
    private DatabaseHelper mDbHelper;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        String DATABASE_CREATE;
        String DATABASE_TABLE;

        /**
         * Runs the create statement on every open. IF NOT EXISTS makes this a no-op when the table
         * is already there, and restores it when it is missing.
         */
        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            db.execSQL(DATABASE_CREATE);
        }


        DatabaseHelper(Context context, String DATABASE_TABLE) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);

            this.DATABASE_TABLE = DATABASE_TABLE;
            // Every text column except roamin and similar integers is NOT NULL. A null for any of
            // them in createEntry makes the insert fail and return -1, except name, which falls
            // back to ssid.
            this.DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE +
                    " (_id integer primary key autoincrement, ssid text not null, source text not null, name text" +
                    " not null, loginmodule text not null, prio text not null, roamingtype text not null, realmid" +
                    " text not null, roamin integer, roamout integer, trusted integer, provisioned integer, " +
                    "networkid integer, apid text not null, password text not null, bearers text not null); ";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
        }

        /**
         * Any version change discards the old table rather than migrating it, so the list has to
         * be imported again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (ESLog.on) {
                Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
            }
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public OperatorlistDb(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the operatorlist database. If it cannot be opened, try to create a
     * new instance of the database. If it cannot be created, throw an
     * exception to signal the failure
     *
     * @return true if a writable database was obtained
     * @throws android.database.SQLException if the database could be neither opened or created
     */
    public boolean open() throws SQLException {
        if (ESLog.on) {
            Log.i(TAG, "OperatorlistDb Opening DataBase Connection....");
        }
        mDbHelper = new DatabaseHelper(mCtx, TABLE);
        mDb = mDbHelper.getWritableDatabase();
        return mDb != null;
    }

    /**
     * Valid only after open; mDb and mDbHelper are null before that.
     */
    public void close() {

        mDb.close();
        mDbHelper.close();
    }

    void deleteAll() {
        mDb.delete(TABLE, null, null);
    }

    /**
     * Create a new entry using the values provided. If the entry is successfully
     * created return the new rowId for that entry, otherwise return a -1 to
     * indicate failure.
     *
     * @param ssid           the ssid for the new entry
     * @param source         the source of the entry
     * @param name           the name for the entry
     * @param loginmodule    login mode
     * @param prio           priority
     * @param roamingtype    partner/home
     * @param realmid        realm id
     * @param bearers        bearers
     * @param roam_in        roam-in priority
     * @param roam_out       roam-out priority
     * @param trusted        trusted value
     * @param provisioned    provisioned value
     * @param id             id of the access point
     * @param password       password for the entry
     * @return rowId or -1 if failed
     */
    long createEntry(String ssid, String source, String name, String loginmodule,
                     String prio, String roamingtype, String realmid, String bearers, int roam_in, int roam_out, int trusted, int provisioned, String id, String password) {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_SSID, ssid);
        // The NOT NULL name column gets the SSID when no Name element was given.
        if (name == null) {
            initialValues.put(KEY_NAME, ssid);
        } else {
            initialValues.put(KEY_NAME, name);
        }
        initialValues.put(KEY_LOGINMODULE, loginmodule);
        initialValues.put(KEY_PRIO, prio);
        initialValues.put(KEY_ROAMING, roamingtype);
        initialValues.put(KEY_REALMID, realmid);
        initialValues.put(KEY_BEARERS, bearers);
        initialValues.put(KEY_SOURCE, source);
        initialValues.put(KEY_ROAM_IN, roam_in);
        initialValues.put(KEY_ROAM_OUT, roam_out);
        initialValues.put(KEY_TRUSTED, trusted);
        initialValues.put(KEY_PROVISIONED, provisioned);
        initialValues.put(KEY_APID, id);
        initialValues.put(KEY_PASSWORD, password);
        // Always starts at 0; setNetworkId fills in the real value later.
        initialValues.put(KEY_NETWORKID, 0);

        if (ESLog.on) {
            Log.i(TAG, "Inserting AP record ssid=" + ssid + " source=" + source + " name=" + name + " loginmodule=" + loginmodule + " prio=" + prio + " roamingtype=" + roamingtype + " bearers=" + bearers + " roam_in=" + roam_in + " roam_out=" + roam_out + " trusted=" + trusted + " id=" + id);
        }

        // SQLiteDatabase.insert reports constraint failures as -1 instead of throwing.
        return mDb.insert(TABLE, null, initialValues);
    }

    /**
     * Excludes password and networkid. The caller owns and must close the cursor.
     */
    Cursor fetchAllRecords() {
        return mDb.query(TABLE, new String[]{KEY_ROWID, KEY_SSID, KEY_NAME, KEY_LOGINMODULE, KEY_PRIO,
                KEY_ROAMING, KEY_REALMID, KEY_BEARERS, KEY_ROAM_IN, KEY_ROAM_OUT, KEY_TRUSTED, KEY_PROVISIONED, KEY_APID}, null, null, null, null, null);
    }

    /**
     * Return a Cursor over the provisioned entries for the given SSID.
     *
     * @return Cursor over the matching entries
     */
    public Cursor fetchSsid(String ssid) throws SQLException {
        // Returns only rows whose provisioned value is non-zero. The cursor is moved to the first
        // row; when nothing matches it is empty, so callers must check the count. The caller
        // closes it.
        Cursor mCursor =

                mDb.query(true, TABLE, new String[]{KEY_SSID, KEY_REALMID, KEY_ROAM_IN, KEY_ROAM_OUT, KEY_TRUSTED,
                        KEY_PROVISIONED, KEY_APID, KEY_NETWORKID, KEY_PASSWORD}, KEY_SSID + "="
                        + DatabaseUtils.sqlEscapeString(ssid) + " AND " + KEY_PROVISIONED + "!=0", null, null, null,
                        null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Returns false when no row has this SSID. When rows disagree, only the first row returned
     * decides the result.
     */
    public boolean getTrusted(String ssid) throws SQLException {

        boolean res = false;

        Cursor mCursor =
                mDb.query(true, TABLE, new String[]{KEY_TRUSTED}, KEY_SSID + "="
                        + DatabaseUtils.sqlEscapeString(ssid), null,
                        null, null, null, null);
        if (mCursor != null && mCursor.moveToFirst()) {
            if (mCursor.getInt(mCursor.getColumnIndex(KEY_TRUSTED)) != 0) {
                res = true;
            } else {
                res = false;
            }
        }
        if (mCursor != null) {
            mCursor.close();
        }
        return res;
    }

    /**
     * Rows sharing one access point id, for example several SSIDs of the same roamer. The caller
     * closes the cursor.
     */
    Cursor fetchSameId(String apid) throws SQLException {
        Cursor mCursor =

                mDb.query(true, TABLE, new String[]{KEY_SSID, KEY_REALMID},
                        KEY_APID + "=" + DatabaseUtils.sqlEscapeString(apid), null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Updates every row with this SSID. Does nothing when the database is closed or read-only.
     */
    public void setNetworkId(String ssid, int networkid) {
        ContentValues args = new ContentValues();
        args.put(KEY_NETWORKID, networkid);

        if (mDb.isOpen() && !mDb.isReadOnly()) {
            mDb.update(TABLE, args, KEY_SSID + "=?", new String[]{ssid});
        }
    }

}
