/*
 * Persists SSID records in a SQLite table keyed by SSID name and base id, one row per pair. All
 * instances share one static semaphore with a single permit, so open blocks until any other opened
 * instance has been closed. open must come before the other methods, and close after them, to free
 * the permit. putSSID writes every field of an SSID object as an insert-or-replace, getSSID
 * rebuilds an object from its row, and getMaxGroupId reads the largest group id.
 */
package com.obdara.android.cm.ssidmgr;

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

import java.util.concurrent.Semaphore;

public
class SsidDb
{
	private static final String TAG = "EasySmart";

	private static final String DB_NAME = "aps.db";
	private static String DB_PATH = "/data/data/com.obdara.android.cm/databases/";
	private static final String DB_FILE = Utils.getDBPath(DB_PATH+DB_NAME);
	private static final String DB_TABLE = "ssidlist";
	/**
	 * A version change drops the table in onUpgrade, losing every stored record.
	 */
	private static final int DB_VERSION = 3;

	private static final String KEY_SSID = "ssid";
	private static final String KEY_BASEID = "baseid";
	private static final String KEY_SEENTIMES = "seen_times";
	private static final String KEY_SEENHOMETIME = "seen_hometime";
	private static final String KEY_SEENOFFICETIME = "seen_officetime";
	private static final String KEY_SEENPOWERON = "seen_poweron";
	private static final String KEY_PROMPTED = "prompted";
	private static final String KEY_CLOSED = "closed";
	private static final String KEY_CONNECTED = "connected";
	private static final String KEY_LASTSEENDAY = "lastseenday";
	private static final String KEY_LASTPROMPTEDDAY = "lastpromptedday";
	private static final String KEY_BLACKLISTTS = "blacklistts";
	private static final String KEY_EXTRA = "extra";
	private static final String KEY_GROUP = "group_id";

	/**
	 * Created by the first constructor and shared by all instances; its single permit lets only
	 * one instance stay open at a time.
	 */
	private static Semaphore lock = null;
	private final Context context;
	private SQLiteDatabase mDb;
	private SsidDbHelper mDbHelper;



	private
	static class SsidDbHelper extends SQLiteOpenHelper
	{

		/**
		 * Database creation sql statement
		 */
		String DATABASE_CREATE = "create table IF NOT EXISTS " + DB_TABLE + " (" +
				KEY_SSID + " text not null, " +
				KEY_BASEID + " integer not null, " +
				KEY_SEENTIMES + " integer not null, " +
				KEY_SEENHOMETIME + " integer not null, " +
				KEY_SEENOFFICETIME + " integer not null, " +
				KEY_SEENPOWERON + " integer not null, " +
				KEY_PROMPTED + " integer not null, " +
				KEY_CLOSED + " integer not null, " +
				KEY_CONNECTED + " integer not null, " +
				KEY_LASTSEENDAY + " integer not null, " +
				KEY_LASTPROMPTEDDAY + " integer not null, " +
				KEY_BLACKLISTTS + " text not null, " +
				KEY_EXTRA + " text not null, " +
				KEY_GROUP + " integer, " +
				"PRIMARY KEY (" + KEY_SSID + ", " + KEY_BASEID + ")" +
				");";

		/**
		 * The database file is always DB_FILE, whatever table name is passed in.
		 */
		SsidDbHelper(Context context, String dbtable)
		{
			super(context, DB_FILE, null, DB_VERSION);
		}

		@Override
		public
		void onCreate(SQLiteDatabase db)
		{
			// IF NOT EXISTS lets this same statement run both here and on every open.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public
		void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// Running the create statement on each open restores the table if an existing database
			// lacks it; when the table is present it does nothing.
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public
		void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if( ESLog.on ){
				Log.w(TAG, "Upgrading SSID database from version "
						+ oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
			}
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}
	}



	public
	SsidDb(Context ctx)
	{
		// Synchronizing on the class keeps two concurrent first constructors from each creating
		// their own semaphore.
		synchronized( SsidDb.class ){
			if( null == lock ){
				lock = new Semaphore(1);
			}
		}
		this.context = ctx;
	}
	
	public
	SsidDb open() throws SQLException
	{
		try{
			// Blocks while another instance holds the permit.
			lock.acquire();
		}
		catch( InterruptedException e ){
			if( ESLog.on )
				Log.e(TAG, "" + e.getMessage());
			// An interrupt does not cancel the open; the permit is still taken, this time ignoring
			// further interrupts.
			lock.acquireUninterruptibly();
		}

		// Each open makes a fresh helper, which close shuts again.
		mDbHelper = new SsidDbHelper(context, DB_TABLE);
		try{
			mDb = mDbHelper.getWritableDatabase();
		}
		catch( RuntimeException e ){
			// If the database fails to open, the permit is returned before rethrowing, so a failed
			// open does not block later callers.
			lock.release();
			throw e;
		}
		return this;
	}



	public
	void close()
	{
		// Call only after a successful open, which set mDbHelper and took the permit that is
		// released here.
		mDbHelper.close();
		lock.release();
	}



	public
	long putSSID(SSID ssidobj)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SSID, ssidobj.ssid);
		initialValues.put(KEY_BASEID, ssidobj.baseid);
		initialValues.put(KEY_SEENTIMES, ssidobj.seentimes);
		initialValues.put(KEY_SEENHOMETIME, ssidobj.seenhometime);
		initialValues.put(KEY_SEENOFFICETIME, ssidobj.seenofficetime);
		initialValues.put(KEY_SEENPOWERON, ssidobj.seenpoweron);
		initialValues.put(KEY_PROMPTED, ssidobj.prompted);
		initialValues.put(KEY_LASTPROMPTEDDAY, ssidobj.lastpromptedday);
		initialValues.put(KEY_LASTSEENDAY, ssidobj.lastseenday);
		initialValues.put(KEY_CONNECTED, ssidobj.connected);
		initialValues.put(KEY_CLOSED, ssidobj.closed);
		initialValues.put(KEY_BLACKLISTTS, ssidobj.blacklistts);
		initialValues.put(KEY_EXTRA, ssidobj.extra);
		initialValues.put(KEY_GROUP, ssidobj.groupId);
		// replace removes any row with the same ssid and baseid and inserts the new one, so the
		// whole record is overwritten; it returns the new row id, or -1 on error.
		return mDb.replace(DB_TABLE, null, initialValues);
	}

	/**
	 * 
	 * @return	
	 * the highest group id, or 1 when the table is empty
	 */
	public int getMaxGroupId() {
		int res = 1;
		// Descending order puts the largest group id first; with group ids 1, 4 and 2 the method
		// returns 4, and with no rows it keeps the default of 1.
		Cursor cursor = mDb.query(DB_TABLE, new String [] { KEY_GROUP }, null, null, null, null, KEY_GROUP + " desc");
		if (cursor != null && cursor.moveToFirst()) {
			res = cursor.getInt(0);
		}
		if ( cursor != null && !cursor.isClosed() ) {
			cursor.close();
		}
		return res;
	}



	public
	SSID getSSID(String ssid, int baseid) throws SQLException
	{
		// The name is escaped and quoted by sqlEscapeString. The quoted baseid is converted to the
		// integer column's affinity before comparing, so a row stored with baseid 5 matches '5'.
		Cursor c = mDb.query(DB_TABLE, new String[] {KEY_SEENTIMES, KEY_SEENHOMETIME, KEY_SEENOFFICETIME, KEY_SEENPOWERON, KEY_PROMPTED, KEY_LASTPROMPTEDDAY, KEY_LASTSEENDAY, KEY_CONNECTED, KEY_CLOSED, KEY_GROUP, KEY_BLACKLISTTS, KEY_EXTRA}, KEY_SSID + "=" + DatabaseUtils.sqlEscapeString(ssid) + " and " + KEY_BASEID + "= '" + baseid + "'", null, null, null, null);

		SSID ssidobj = null;
		// With no matching row the method returns null; the primary key allows at most one match.
		if (c != null && c.getCount() > 0)
		{
			c.moveToFirst();

			// Column indexes follow the projection order above, so any change to the projection
			// has to be mirrored in these reads.
			ssidobj = new SSID(ssid, baseid);
			ssidobj.seentimes = c.getInt(0);
			ssidobj.seenhometime = c.getInt(1);
			ssidobj.seenofficetime = c.getInt(2);
			ssidobj.seenpoweron = c.getInt(3);
			ssidobj.prompted = c.getInt(4);
			ssidobj.lastpromptedday = c.getInt(5);
			ssidobj.lastseenday = c.getInt(6);
			ssidobj.connected = c.getInt(7);
			ssidobj.closed = c.getInt(8);
			ssidobj.groupId = c.getInt(9);
			ssidobj.blacklistts = c.getString(10);
			ssidobj.extra = c.getString(11);
		}

		if (c != null)
			c.close();

		return ssidobj;
	}
}
