/*
 * Stores operator messages in a SQLite table and reads them back newest first. The constructor
 * opens the writable database once and precompiles the insert statement, which insert reuses; each
 * insert then trims the table to the configured count. Read state is a 0/1 column: rows go in as
 * unread, selectUnreadMessages returns rows still at 0, and readAllMessages sets every row to 1.
 * getInstance caches one helper in a static field, which every constructor call also overwrites.
 */
package com.obdara.android.cm.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obdara.android.cm.Utils;
import com.obdara.android.cm.config.ConfigXmlParser;

import java.util.ArrayList;
import java.util.List;

public class OperatorMessageDbHelper extends SQLiteOpenHelper{

	/**
	 * Holder for one row: the body text and the timestamp value that was passed to insert.
	 */
	public class OperatorMessage {
		public String body = null;
		public long time = 0;
	}

	private static final String DB_NAME = Utils.getDBPath("messages.db");
	/**
	 * Any version change runs onUpgrade, which drops the table, so changing this number deletes
	 * all stored messages.
	 */
	private static final int DB_VERSION = 5;
	private static final String TABLE = "messages";
	private static final String DB_CREATE_SQL = "CREATE TABLE " + TABLE + " ( _id integer primary key autoincrement, label text, body text, url text, timestamp integer,"
			+ " read integer );";

	private static OperatorMessageDbHelper instance = null;
	private ConfigXmlParser confParse = null;
	private SQLiteDatabase mDb = null;
	private SQLiteStatement insertStmt = null;
	private static final String INSERT = "insert into messages(body, timestamp, read) values (?, ?, 0)";

	public OperatorMessageDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		// Opening here runs onCreate or onUpgrade first, so the table exists when the insert
		// statement is compiled against it.
		mDb = this.getWritableDatabase();
		insertStmt = mDb.compileStatement(INSERT);
		confParse = ConfigXmlParser.getConfigXmlParser(context);
		instance = this;
	}

	/**
	 * The first call creates the helper, whose constructor stores itself in instance; later calls
	 * return that same object.
	 */
	public static OperatorMessageDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new OperatorMessageDbHelper(context);
		return instance;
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
	 * The same compiled statement is rebound on every call; it returns the new row id from
	 * executeInsert before the table is trimmed.
	 */
	long insert(String body, long timestamp) {
		insertStmt.bindString(1, body);
		insertStmt.bindLong(2, timestamp);
		long result = insertStmt.executeInsert();
		deleteLatest();
		return result;
	}

	// Keeps only the newest "ExtraOperatorMessagesCount" messages
	private void deleteLatest() {
		// In SQLite, LIMIT -1 means no limit, so the subquery picks every row after the newest N
		// by timestamp and those rows are deleted; with N = 10 and 12 rows, the two oldest go. N
		// comes from config and defaults to 10.
		mDb.execSQL("delete from "+TABLE + " WHERE `_id` IN (SELECT `_id` FROM messages ORDER BY `timestamp` DESC LIMIT -1 OFFSET " +
				confParse.itemInt("ExtraOperatorMessagesCount", 10 )+ ")");
	}

	public List<OperatorMessage> selectAllMessages() {
		List<OperatorMessage> list = new ArrayList<OperatorMessage>();
		// On an empty table moveToFirst returns false and the list comes back empty.
		Cursor cursor = mDb.query(TABLE, new String[] { "body", "timestamp" }, null, null, null, null, "timestamp desc");
		if (cursor.moveToFirst()) {
			do {
				OperatorMessage message = new OperatorMessage();
				message.body = cursor.getString(0);
				message.time = cursor.getLong(1);
				list.add(message);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	public List<OperatorMessage> selectUnreadMessages() {
		List<OperatorMessage> list = new ArrayList<OperatorMessage>();
		// Same mapping as selectAllMessages, restricted to rows not yet marked read.
		Cursor cursor = mDb.query(TABLE, new String[] { "body", "timestamp" }, "read=0", null, null, null, "timestamp desc");
		if (cursor.moveToFirst()) {
			do {
				OperatorMessage message = new OperatorMessage();
				message.body = cursor.getString(0);
				message.time = cursor.getLong(1);
				list.add(message);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public void readAllMessages() {
		ContentValues args = new ContentValues();
		args.put("read", 1);
		// A null where clause updates every row, including ones inserted after the last unread
		// query.
		mDb.update(TABLE, args, null, null);
	}

	@Override
	protected void finalize() throws Throwable {
		if( insertStmt != null ){
			insertStmt.close();
		}
		insertStmt = null;
		if( mDb != null ){
			mDb.close();
		}
		mDb = null;
		super.finalize();
	}

}
