package com.obdara.android.cm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Opens the busy hour database (table bts) that EMS downloads into DB_FILE. The file is opened as
 * it is, read only; createDatabase makes an empty one only while none has been downloaded.
 */
public class BtsDbHelper {
	public static final String DB_PATH = "/data/data/com.obdara.android.cm/databases/";
	public static final String DB_FILE = DB_PATH + "bts.db";
	private static final String DB_CREATE_SQL = "create table if not exists bts (lac integer, cid integer, base_id integer, sid integer, nid integer, start_time integer, end_time integer, wimax_flag text)";

	private SQLiteDatabase mDb = null;

	public BtsDbHelper(Context context) {
	}

	public void createDatabase() {
		if (!new File(DB_FILE).exists()) {
			new File(DB_PATH).mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_FILE, null);
			db.execSQL(DB_CREATE_SQL);
			db.close();
		}
	}

	public SQLiteDatabase getReadableDatabase() {
		mDb = SQLiteDatabase.openDatabase(DB_FILE, null, SQLiteDatabase.OPEN_READONLY);
		return mDb;
	}

	public void close() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
	}
}
