/*
 * Tracks whether the current EULA text has been answered and drives the dialog that asks for it.
 * The answer is stored in the "Eula-accepted" preference as the MD5 hex of the text plus
 * "-accepted" or "-declined", so a changed text invalidates an old answer. When no answer matches,
 * it registers for screen and answer broadcasts and starts EulaDialog. The dialog's
 * ACTION_EULA_ANSWERED broadcast is posted onto this object's Handler, which records the answer
 * and calls the observer. An ACTION_NEW_EULA broadcast rehashes the text and asks again only if
 * the hash changed.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EulaAcceptance implements ScreenObserver {
    EulaObserver mObserver = null;
    Context mContext = null;
    private SharedPreferences mPrefs = null;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object;
     * both receivers hand their work to it.
     */
    private Handler mHandler = null;
    /**
     * True when the stored answer matches the current hash, whether accepted or declined, or when
     * there is no EULA text.
     */
    boolean mEulaOk = false;

    private ScreenReceiver mScreenReceiver = null;
    /**
     * Replaced by the MD5 hex once a non-empty EULA text is hashed; the new-EULA check compares
     * against whatever value it holds.
     */
    private String mEulaMd5sum = "1.0";
    private final Runnable mShowEulaAgain = new Runnable() {
        public void run() {
            if (ESLog.on)
                Log.i("EasySmart", "mShowEulaAgain");
            String eula = Utils.getEulaText(mContext);
            String md5 = getMd5Sum(eula);
            // An unchanged text keeps the stored answer and asks nothing; a changed text clears
            // the answer and shows the dialog again.
            if (!md5.equals(mEulaMd5sum)) {
                mPrefs.edit().remove("Eula-accepted").commit();
                mEulaMd5sum = md5;
                startAskingEula(mContext);
            }
        }
    };
    
    private final Runnable mEulaAnswered = new Runnable() {
        public void run() {
            if (ESLog.on)
                Log.i("EasySmart", "mEulaAnswered");
            EulaAnswered();
        }
    };

    private final BroadcastReceiver mNewEula = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ESLog.on)
                Log.i("EasySmart", "mNewEula " + action);
            if (action.equals("com.obdara.cm.ACTION_NEW_EULA"))
                mHandler.post(mShowEulaAgain);
            else if (ESLog.on)
                Log.i("EasySmart", "mNewEula unknown action " + action);
        }
    };
    
    private BroadcastReceiver mEulaDialog = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ESLog.on)
                Log.i("EasySmart", "mEulaDialog " + action);
            if (action.equals("com.obdara.cm.ACTION_EULA_ANSWERED"))
                mHandler.post(mEulaAnswered);
            else if (ESLog.on)
                Log.i("EasySmart", "mEulaDialog unknown action " + action);
        }
    };

    public EulaAcceptance(Context context, EulaObserver observer) {
        if (ESLog.on)
            Log.i("EasySmart", "EulaAcceptance");
        mHandler = new Handler();
        mObserver = observer;
        mContext = context;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String eula = Utils.getEulaText(context);
        if (eula.length() > 0) {
            mEulaMd5sum = getMd5Sum(eula);

            // Either suffix counts as answered, so a declined EULA is not asked again at start-up.
            // Example: hash "AB12" with a stored "AB12-declined" sets mEulaOk.
            if (mPrefs.getString("Eula-accepted", "").equals(mEulaMd5sum + ACCEPTED))
                mEulaOk = true;
            else if (mPrefs.getString("Eula-accepted", "").equals(mEulaMd5sum + DECLINED))
                mEulaOk = true;

        } else {
            // With no EULA text, any stored answer is cleared and the EULA is treated as answered.
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.remove("Eula-accepted");
            edit.commit();
            mEulaOk = true;
        }
        IntentFilter filter = new IntentFilter("com.obdara.cm.ACTION_NEW_EULA");
        // Registered in every case and never unregistered here, so a later text change can still
        // be picked up.
        context.registerReceiver(mNewEula, filter);
        if (mEulaOk)
            observer.EulaAnswered();
        else
            startAskingEula(context);
    }

    static final String EULA_VERSION = "Version:";
    static final String ACCEPTED = "-accepted";
    static final String DECLINED = "-declined";

    /**
     * Formats the bytes as one unsigned number in uppercase hex, zero-padded to two digits per
     * byte; for example, {0x0A, 0xFF} gives "0AFF".
     */
    static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    private String getMd5Sum(String eula) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] byteDigest = null;
        if (digest != null) {
            digest.reset();
            byteDigest = digest.digest(eula.getBytes());
        }
        // If MD5 is unavailable, every text hashes to "failsafe", so a change in the text cannot
        // be told from the hash.
        return byteDigest != null ? bin2hex(byteDigest) : "failsafe";
    }

    private void startAskingEula(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver(this);
        context.registerReceiver(mScreenReceiver, filter);

        IntentFilter answeredFilter = new IntentFilter("com.obdara.cm.ACTION_EULA_ANSWERED");
        context.registerReceiver(mEulaDialog, answeredFilter);

        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        Intent i = new Intent(context, EulaDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Runs on the Handler after the dialog's broadcast. It unregisters both receivers set up by
     * startAskingEula, then stores the answer from b_es_offl_enabled (default true) against the
     * current hash before notifying the observer.
     */
    protected void EulaAnswered() {
        if (mScreenReceiver != null) {
            mContext.unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        if (mEulaDialog != null) {
            mContext.unregisterReceiver(mEulaDialog);
        }

        SharedPreferences.Editor edit = mPrefs.edit();
        if (mPrefs.getBoolean("b_es_offl_enabled", true))
            edit.putString("Eula-accepted", mEulaMd5sum + ACCEPTED);
        else
            edit.putString("Eula-accepted", mEulaMd5sum + DECLINED);
        edit.commit();
        mObserver.EulaAnswered();
    }

    /**
     * Notifies the observer only when offloading is enabled; it writes no new stored answer.
     */
    public void SettingsChange() {
        if (mPrefs.getBoolean("b_es_offl_enabled", true))
            mObserver.EulaAnswered();
    }

    @Override
    public void ScreenOn() {
        // Brings the dialog back each time the screen turns on while asking, since EulaDialog
        // closes itself when the screen goes off.
        mContext.startActivity(new Intent(mContext, EulaDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void ScreenOff() {
    }
}
