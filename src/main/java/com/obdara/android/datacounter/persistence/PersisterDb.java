package com.obdara.android.datacounter.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.datacounter.counter.DataCounter;

import java.util.concurrent.Semaphore;

/**
 * Append-only store: every save inserts a new row, and loading reads back the last row for a name.
 */
public class PersisterDb {

	private static final String KEY_ROWID = "_id";
	private static final String KEY_NAME = "dcp_name";

	private static final String KEY_TOTALUP = "dcp_totalup";
	private static final String KEY_TOTALRX = "dc_totalrx";
	private static final String KEY_TOTALTX = "dc_totaltx";

	private static final String TAG = "EasySmart";

	private static final String DATABASE_NAME = "DataCounterPersisterDb.db";

	/**
	 * Changing this runs onUpgrade, which drops the table and loses all saved rows.
	 */
	private static final int DATABASE_VERSION = 9;

	private static final String TABLE = "DataCounterSavedDataSessions";

	private SQLiteDatabase mDb;

	private DatabaseHelper mDbHelper;

	private final Context mCtx;

	/**
	 * Static, so one permit is shared by every instance. open() takes it and close() returns it,
	 * so each open must be paired with close.
	 */
	private static Semaphore lock = null;

	PersisterDb(Context ctx) {
		synchronized (PersisterDb.class) {
			if (lock == null)
				lock = new Semaphore(1);
		}
		mCtx = ctx;
	}

	/**
	 * Open the DataCounterPersisterDb database. If it cannot be opened, try to
	 * create a new instance of the database. If it cannot be created, throw an
	 * exception to signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	PersisterDb open() throws SQLException {

		if (ESLog.on)
			Log.i(TAG, "Opening DataBase Connection....");

		try {
			lock.acquire();
		} catch (InterruptedException e) {
			if (ESLog.on)
				Log.e(TAG, e.getMessage() + "");
			lock.acquireUninterruptibly();
		}

		this.mDbHelper = new DatabaseHelper(mCtx);
		try {
			// getWritableDatabase runs onCreate or onUpgrade as needed, then onOpen.
			this.mDb = mDbHelper.getWritableDatabase();
		} catch (RuntimeException e) {
			lock.release();
			throw e;
		}
		return this;
	}

	/**
	 * Releases the lock and closes the database helper.
	 */
	void close() {
		lock.release();
		mDbHelper.close();
	}

	/**
	 * Create a new record from the given persisted data. If the record is
	 * successfully created return the new rowId, otherwise return a -1 to
	 * indicate failure.
	 * 
	 * @param dat
	 *            the data to store
	 * @return rowId or -1 if failed
	 */
	long createEntry(PersistedData dat) {
		if (ESLog.on)
			Log.i(TAG, "Inserting pers record...");

		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, dat.name);
		// Numbers are stored as text; loadLastValues turns them back into longs with
		// Long.parseLong.
		initialValues.put(KEY_TOTALUP, dat.timeUp + "");
		initialValues.put(KEY_TOTALRX, dat.totalRx + "");
		initialValues.put(KEY_TOTALTX, dat.totalTx + "");

		return mDb.insert(TABLE, null, initialValues);
	}

	void loadLastValues(PersistedData dat) {
		if (ESLog.on)
			Log.i(TAG, "... " + dat.name);

		// Fetches every row for the name, but only the last one is read.
		Cursor mCursor = mDb.query(TABLE, null, KEY_NAME + "=?",
				new String[] { dat.name }, null, null, null);

		// specifically the last stored value
		if (mCursor.moveToLast()) {
			if (ESLog.on)
				Log.i("tag", "last value found");

			// Reached only when a row exists; otherwise dat keeps the values it came in with.
			dat.timeUp = Long.parseLong(mCursor.getString(mCursor
					.getColumnIndex(KEY_TOTALUP)));
			dat.totalRx = Long.parseLong(mCursor.getString(mCursor
					.getColumnIndex(KEY_TOTALRX)));
			dat.totalTx = Long.parseLong(mCursor.getString(mCursor
					.getColumnIndex(KEY_TOTALTX)));
		}

		mCursor.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		String DATABASE_CREATE = "create table IF NOT EXISTS "
				+ TABLE
				+ " (_id integer primary key autoincrement, "

				+ KEY_NAME
				+ " text not null, "
				+ KEY_TOTALUP
				+ " text not null, "
				+ KEY_TOTALRX
				+ " text not null, "
				+ KEY_TOTALTX
				+ " text not null);";

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// The create uses IF NOT EXISTS, so running it on every open just makes sure the table
			// is there.
			db.execSQL(DATABASE_CREATE);
		}

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (ESLog.on)
				Log.i(DataCounter.TAG, "Creating DataBase: " + DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (ESLog.on)
				Log.w(TAG, "Upgrading database from version " + oldVersion
						+ " to " + newVersion
						+ ", which will destroy all old data");
			// Any version change discards all stored counters before the table is created again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE);
			onCreate(db);
		}
	}
}
