/*
 * Records counter events as rows in one SQLite table and uploads the whole database file to a
 * configured server. Callers open() an instance for an interface name, add rows with
 * createEntry(), then close(); open() takes a static one-permit semaphore that close() releases,
 * so database use is serialized across instances and with sendFile(). sendFile() takes the same
 * lock, copies the database file to a separate send file when enough rows exist, clears the table,
 * releases the lock and posts the send file from a background thread. The send file is deleted
 * only after a successful response; a leftover one is posted again instead of taking a new copy.
 */
package com.obdara.android.datacounter.logdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdara.android.cm.BatteryMonitor;
import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.Utils;
import com.obdara.android.cm.config.ConfigXmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class DataCounterDb {

    
    /**
     * Event-type names callers can pass to createEntry; they are stored as given in the event
     * column.
     */
    public static final String TXINFO = "TXINFO";
    public static final String RXINFO = "RXINFO";
    public static final String TXBUSY = "TXBUSY";
    public static final String RXBUSY = "RXBUSY";
    public static final String AVGRSSI = "AVGRSSI";
    public static final String ACTIVATED = "ACTIVATED";
    public static final String DROPPED = "DROPPED";

    private static final String TAG = "EasySmartDC";
    private static final String DATABASE_NAME = "/data/data/com.obdara.android.cm/databases/DataCounterLogDb.db";
    private static final String SENDFILE_NAME = "/data/data/com.obdara.android.cm/files/SendCounterLogDb.db";
    private static final String TABLE = "DataCounterLog"; // tbl name always same for convenience
    /**
     * Raising this makes the helper's onUpgrade drop and recreate the table, discarding every
     * logged row.
     */
    private static final int DATABASE_VERSION = 10; // change when must totally reset db

    private static final String KEY_EVENTTYPE = "dc_event";
    private static final String KEY_VALUEFIELD = "dc_value";
    private static final String KEY_ROWID = "_id";
    private static final String KEY_INTERDATEFIELD = "dc_date";
    private static final String KEY_INTERFACEFIELD = "dc_interface";
    private static final String KEY_BATTERY = "dc_battery";
    private static final String KEY_EMS = "dc_ems";
    private static final String KEY_EXTRA = "dc_extra";

    // Max entries before oldest are removed
    private static final int MAXROWS = 10000;
    // Entries removed when full; also minimum entries before sending.
    private static final int MINROWS = 100;

    // Shared lock for DB and send file access.
    private static Semaphore lock = null;
    
    /**
     * Read from config on each open() and written into the ems column of every row this instance
     * creates.
     */
    private String emsGroup = "";
    
    private final Context context;
    private String postServerUrl = "";
    /**
     * Set by sendFile and read by the posting thread after sendFile returns, which deletes it once
     * the upload succeeds.
     */
    private File fileToSend = null;
    private String interfacename;
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;


    /**
     * Builds its create statement from the table name given at construction; onOpen, onCreate and
     * onUpgrade all reuse that statement.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        String DATABASE_TABLE;
        String DATABASE_CREATE;
        
        @Override
        public void onOpen(SQLiteDatabase db) {
          super.onOpen(db);
          // Runs the IF NOT EXISTS create on every open, so a database file already at the current
          // version but lacking the table still gets one; otherwise it does nothing.
          db.execSQL(DATABASE_CREATE); // Make sure the table exists
        }
        
        DatabaseHelper(Context context, String DATABASE_TABLE) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.DATABASE_TABLE = DATABASE_TABLE;
            // Every column is not null, so createEntry must supply them all; for example a null
            // interface name makes the insert fail and return -1.
            DATABASE_CREATE =
                    "create table IF NOT EXISTS " + DATABASE_TABLE
                            + " (" + KEY_ROWID + " integer primary key autoincrement, "
                            + KEY_EVENTTYPE + " text not null, "
                            + KEY_INTERFACEFIELD + " text not null, "
                            + KEY_INTERDATEFIELD + " text not null, "
                            + KEY_VALUEFIELD + " text not null, "
                            + KEY_BATTERY + " integer not null, "
                            + KEY_EMS + " text not null, "
                            + KEY_EXTRA + " text not null) ";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if(ESLog.on) Log.i(TAG,"Creating DataBase: " + DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(ESLog.on) Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Old rows are not migrated; the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
            onCreate(db);
        }
    }


    public DataCounterDb(Context ctx) {
        // Created lazily by the first instance; being static, every instance and every sendFile
        // call share this single permit.
        if(lock == null) {
            lock = new Semaphore(1);
        }
        context = ctx;
    }
    
    public DataCounterDb open(String interfacename) throws SQLException {
        if(ESLog.on) Log.i(TAG,"Open Counter DB");
        this.interfacename = interfacename;
        emsGroup = ConfigXmlParser.getConfigXmlParser(context).itemString("ems_group");
        try {
          // Blocks while another open instance or a sendFile snapshot holds the permit; on
          // interrupt it falls back to an uninterruptible acquire, so open() never returns without
          // the lock.
          lock.acquire();
        } catch (InterruptedException e) { if(ESLog.on) Log.e("EasySmart" , ""+e.getMessage()); lock.acquireUninterruptibly(); }
        mDbHelper = new DatabaseHelper(context, TABLE);
        // Opening creates or upgrades the file through the helper callbacks, and onOpen then
        // ensures the table exists.
        mDb = mDbHelper.getWritableDatabase(); 
        return this;
    }

    /**
     * Close DB and release lock.
     * */
    public void close() {
        // Must be called once per open(); the release returns the permit that open() took, letting
        // the next waiter or sendFile proceed.
        mDbHelper.close();
        lock.release();
    }

    /**
     * Create a new EASY Counter Db entry.
     * */
    public long createEntry(String eventType, String eventValue) {
        ContentValues initialValues = new ContentValues();
        Date date = new Date();

        int battValue = BatteryMonitor.getBatteryLevel();
        // Charging is folded into the same integer, e.g. 57 percent on charger is stored as 1057
        // and off charger as 57.
        if(BatteryMonitor.isChargerOn()) battValue+=1000; // Charger on, add 1000

        String extra = "";

        initialValues.put(KEY_EVENTTYPE, eventType);

        // Raw values only when logging is on and debug_db_raw is set
        if(ESLog.on) {
            ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
            if(confParse.itemBoolean("debug_db_raw")) {
                initialValues.put(KEY_VALUEFIELD, eventValue);
            } else {
                // The '#' prefix marks encrypted values, so they can be told apart from raw debug
                // values in the same column.
                initialValues.put(KEY_VALUEFIELD, "#"+Utils.Crypt.getInstance().encrypt(eventValue));
            }
        } else {
            initialValues.put(KEY_VALUEFIELD, "#"+Utils.Crypt.getInstance().encrypt(eventValue));
        }

        // Stored as the Date.toString text; row order comes from the autoincrement id, which the
        // pruning below relies on.
        initialValues.put(KEY_INTERDATEFIELD, date.toString());
        initialValues.put(KEY_INTERFACEFIELD, interfacename);
        initialValues.put(KEY_BATTERY, battValue);
        initialValues.put(KEY_EMS, emsGroup);
        initialValues.put(KEY_EXTRA, extra);

        // Counted before inserting, so the table can reach 10001 rows: at 10000 nothing is deleted
        // and the insert makes 10001.
        long rows = DatabaseUtils.queryNumEntries(mDb, TABLE);
        if(rows > MAXROWS) {
            if(ESLog.on) Log.i(TAG, "DataCounter log full. Removing oldest entries.");
            // Deletes the 100 lowest ids, the oldest rows; from 10001 rows this leaves 9901, and
            // the insert below brings it to 9902.
            mDb.execSQL("DELETE FROM "+TABLE+" WHERE "+KEY_ROWID+" in (select "+KEY_ROWID+" from "+TABLE+" order by "+KEY_ROWID+" asc limit "+MINROWS+")");
        }
        
        // Returns the new row id, or -1 if the insert fails.
        return mDb.insert(TABLE, null, initialValues);
    }

    /**
     * Delete all records.
     * */
    private int clearAllRecords() {
        // Returns the number of rows deleted; sendFile calls it only after the database file has
        // been copied.
        return mDb.delete(TABLE, null, null);        
    }

    /**
     * Low level post function.
     * Posts the given file as multipart form data.
     * */
    private Boolean _doPost(String filepath, String srvurl){
        // Sends one multipart part named uploadedfile whose filename is the full path, and returns
        // true only for response code 200 with a message equal to OK ignoring case.
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        // Caps each read at 1 MiB so a large file is streamed in chunks rather than held in memory
        // at once.
        int maxBufferSize = 1 * 1024 * 1024;
        Boolean ret = false;
       
        try
        {
                    fileInputStream = new FileInputStream(new File(filepath) );

                    URL url = new URL(srvurl);
                    connection = (HttpURLConnection) url.openConnection();

                    // Allow Inputs & Outputs
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    // Enable POST method
                    connection.setRequestMethod("POST");

                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty( "Content-Type", "multipart/form-data;boundary="+boundary);

                    outputStream = new DataOutputStream( connection.getOutputStream() );
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                                    + filepath +"\"" + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    // Buffersize for posting
                    bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    // Sized from available() before the first read; for an empty file this is 0,
                    // the read returns 0, the loop is skipped and an empty part is posted.
                    buffer = new byte[bufferSize];

                    // Read file
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // Stops when a read returns 0 or -1, that is when available() reports nothing
                    // left.
                    while (bytesRead > 0)
                    {
                            outputStream.write(buffer, 0, bytesRead);
                            bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    outputStream.writeBytes(lineEnd);
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

                    // Responses from the server (code and message)
                    int serverResponseCode = connection.getResponseCode();
                    if(ESLog.on)Log.i(TAG," getResponseCode=" + serverResponseCode);
                    String serverResponseMessage = connection.getResponseMessage();
                    if(ESLog.on) Log.i(TAG," serverResponseMessage=" + serverResponseMessage);
                    // A 200 code with any other message still counts as failure, so the caller
                    // keeps the send file.
                    if (serverResponseCode == HttpURLConnection.HTTP_OK && "OK".equalsIgnoreCase(serverResponseMessage)) {
                        if(ESLog.on) Log.i(TAG," data upload ok" );
                            ret = true;
                    }

                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();
        }
        catch (IOException ex)
        {
                    if(ESLog.on) Log.i(TAG,"Exception while in _doPOST" );
                    if(ESLog.on) Log.e("EasySmart" , ""+ex.getMessage());
        } finally {
            // Runs on both success and IOException, so the connection is released even when the
            // post fails.
            if (connection != null)
                connection.disconnect();
        }
        return ret;
    }

    
    /**
     * public high level sendfile func.
     * Copy current DB to the send file, clear the DB and post
     * the send file to backend.
     * */
    public void sendFile(String sendid){
        if(ESLog.on) Log.i(TAG,"DC send");

        try
        {
          // Unlike open(), an interrupt here abandons the send without touching the database or
          // send file.
          lock.acquire();
        } catch (InterruptedException e) {
          if(ESLog.on) Log.i(TAG, "sendFile failed to get lock: "+e.getMessage());
          return;
        }
        // If a previous send file still exists, resend it as is
        fileToSend = new File(SENDFILE_NAME);
        // A send file left by an earlier failed post is resent unchanged; new rows stay in the
        // table until it is gone.
        if (!fileToSend.exists()){
            mDbHelper = new DatabaseHelper(context, TABLE);
            mDb = mDbHelper.getWritableDatabase();
            // Check there is at least some rows in db (i.e. a certain number so that we must send something)
            // => then copy it to the send file
            long rc = DatabaseUtils.queryNumEntries(mDb, TABLE);
            // Closed right after counting; the copy below reads the database file directly, not
            // through this connection.
            mDb.close();
            // With fewer than 100 rows nothing is sent and the rows stay for a later call; the
            // lock is released on every early return.
            if(rc < MINROWS) {
                if(ESLog.on) Log.i(TAG,"Only "+rc+" entries logged. Not sending now.");
                lock.release();
                return;
            }
            if(ESLog.on) {
                ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
                // In raw debug mode values are stored unencrypted, so the send is refused and the
                // rows are kept.
                if(confParse.itemBoolean("debug_db_raw")) {
                    if(ESLog.on)Log.i(TAG,"Not sending unencrypted raw data!!!");
                    lock.release();
                    return;
                }
            }

            // Copy db to send file.
            try {
              // First copy as raw db file
              final byte[] buf = new byte[8092];
              // A byte-for-byte copy of the SQLite file, so the server receives a complete
              // database rather than exported rows.
              File ifile = new File(DATABASE_NAME);
              File ofile = new File(SENDFILE_NAME);
              FileInputStream in = new FileInputStream(ifile);
              FileOutputStream out = new FileOutputStream(ofile);
              BufferedInputStream bufinstrem = new BufferedInputStream(in,8092);
              BufferedOutputStream bufoutstrem = new BufferedOutputStream(out,8092);
              int len;
              while((len = bufinstrem.read(buf)) > 0) bufoutstrem.write(buf,0,len);
              bufinstrem.close();
              bufoutstrem.close();
              in.close();
              out.close();
            } catch (IOException ex) {
              if(ESLog.on) Log.i(TAG,"Counter DB copy to sendfile failed.");
              if(ESLog.on) Log.e("EasySmart" , ""+ex.getMessage());
              // The table has not been cleared yet, so its rows remain after a failed copy.
              lock.release();
              return;
            }
            // Finally clear original db
            mDbHelper = new DatabaseHelper(context, TABLE);
            mDb = mDbHelper.getWritableDatabase();
            // Cleared only after a successful copy, so each row leaves the table once it is in the
            // send file.
            clearAllRecords();
            mDb.close();
        }
        // Released before any networking, so open() and createEntry can proceed while the post
        // runs.
        lock.release();

        ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
        postServerUrl = confParse.itemString("counter_report_url");
        // Without a configured URL the send file stays on disk and is posted by a later call once
        // a URL is set.
        if(postServerUrl == null || postServerUrl.length() <= 0) return;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        String imsi = tm.getSubscriberId();
        // Builds url?id=<sendid>&imei=<device id>&imsi=<subscriber id>, appending the values as
        // they are.
        postServerUrl = postServerUrl+"?id="+sendid;
        postServerUrl = postServerUrl+"&imei="+imei;
        postServerUrl = postServerUrl+"&imsi="+imsi;
        // networking calls must be on other thread than main
        new Thread(new Runnable() {
          // Runs after sendFile has returned and without holding the lock.
          public void run() {
              Boolean rv = _doPost(SENDFILE_NAME,postServerUrl);
              if(rv) {
                  if(ESLog.on) Log.i(TAG,"DataCounters send. Removing tmp file.");
                  // Deleted only after a successful post; on failure the file remains and the next
                  // sendFile posts it again instead of taking a new copy.
                  boolean deleted = fileToSend.delete();
                  if(!deleted && ESLog.on) Log.i(TAG, "Delete of " +SENDFILE_NAME+" failed! Counters will corrupt!");
              } else {
                  if(ESLog.on) Log.i(TAG,"Counter DB file post returned failure");
              }
          }
        }).start();

        return;
    }

}
