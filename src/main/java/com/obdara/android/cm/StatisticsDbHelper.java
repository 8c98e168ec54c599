/*
 * Keeps one shared helper for a SQLite statistics table of timestamped values per interface and
 * type, and answers summed totals from it. The first getInstance call opens a writable database,
 * which creates the table on first run.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticsDbHelper extends SQLiteOpenHelper {
	private SQLiteDatabase mDb;

	private final static String DB_NAME = Utils.getDBPath("statistics.db");
	private static final int DB_VERSION = 1;
	private static final String TABLE = "statistics";

	private static StatisticsDbHelper instance = null;

	private static final String DB_CREATE_SQL = "CREATE TABLE statistics(_id integer primary key autoincrement, interface string not null, type string not null, date long not null, value long)";

	private StatisticsDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		mDb = getWritableDatabase();
		instance = this;
	}

	public static StatisticsDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new StatisticsDbHelper(context);
		return instance;
	}

	public long getIfCount(String p_interface, String type) {
		long count = 0; 
		// GROUP BY is appended to the selection, so the query returns at most one row, the sum for
		// that interface and type; with no matching rows, count stays 0.
		Cursor c = mDb.query(TABLE, new String[] { "sum(value)" }, "interface=? AND type=? GROUP BY interface, type", new String[] { p_interface, type }, null, null, null);
		if (c.moveToFirst())
			count = c.getLong(0);
		if (c != null && !c.isClosed())
			c.close();
		return count;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DB_CREATE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops and recreates the table, so stored statistics are lost.
		db.execSQL("drop table if exists " + TABLE);
		onCreate(db);
	}
}
