/*
 * Decides when a Wi-Fi prompt may reappear, using two values in the default shared preferences.
 * One is a time in milliseconds before which the prompt stays hidden, with -1 meaning never; the
 * other counts postponements. setDelay pushes the time a week ahead, or two minutes when the
 * wifidialogtest config item is on. setNever stores -1, and okToShowDialog compares the stored
 * time with now.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;

public class WifiDialogDelay {
    private Context context = null;
    /**
     * One week in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
     */
    private final static long delay = 1000L * 60 * 60 * 24 * 7;
    private static final String WIFI_DIALOG_DELAY = "WifiDialogDelay";
    private static final String WIFI_DIALOG_DELAY_COUNT = "WifiDialogDelayCount";

    public WifiDialogDelay(Context cx) {
        context = cx;
    }

    public Boolean okToShowDialog() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final Time t = new Time();
        t.set(sharedPreferences.getLong(WIFI_DIALOG_DELAY, 0));
        if (ESLog.on) {
            Log.i("EasySmart", " WIFI_DIALOG_DELAY set to " + t.format3339(false));
        }
        // With nothing stored, the default 0 is in the past, so the first check returns true; -1
        // is tested first because it is also less than the current time.
        if (sharedPreferences.getLong(WIFI_DIALOG_DELAY, 0) == -1) {
            if (ESLog.on) {
                Log.i("EasySmart", "wifi dialog to be never shown, set by user");
            }
            return false;
        } else if (sharedPreferences.getLong(WIFI_DIALOG_DELAY, 0) < System.currentTimeMillis()) {
            if (ESLog.on) {
                Log.i("EasySmart", "okToShowDialog true");
            }
            return true;
        } else {
            if (ESLog.on) {
                Log.i("EasySmart", "okToShowDialog false");
            }
            return false;
        }
    }

    public void setDelay() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The count only ever grows here; ShowNever reports true once it is above zero.
        int count = sharedPreferences.getInt(WIFI_DIALOG_DELAY_COUNT, 0);
        count++;
        editor.putInt(WIFI_DIALOG_DELAY_COUNT, count);
        long timeToStore;
        if (ConfigXmlParser.getConfigXmlParser(context).itemBoolean("wifidialogtest")) {
            timeToStore = System.currentTimeMillis() + 60000 * 2;
        } else {
            timeToStore = System.currentTimeMillis() + delay;
        }

        final Time t = new Time();
        t.set(timeToStore);
        if (ESLog.on) {
            Log.i("EasySmart", " count " + count + " WIFI_DIALOG_DELAY set to " + t.format3339(false));
        }
        editor.putLong(WIFI_DIALOG_DELAY, timeToStore);
        // commit writes synchronously, so a following okToShowDialog sees the new time.
        editor.commit();
    }

    public void setNever() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(WIFI_DIALOG_DELAY, -1);
        if (ESLog.on) {
            Log.i("EasySmart", " never show the  wifi dialog ");
        }
        editor.commit();

    }

    /**
     * True after at least one setDelay call; setNever leaves the count untouched.
     */
    public Boolean ShowNever() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getInt(WIFI_DIALOG_DELAY_COUNT, 0) > 0) {
            return true;
        } else {
            return false;
        }

    }
}
