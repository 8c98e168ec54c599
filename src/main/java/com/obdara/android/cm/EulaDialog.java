/*
 * Shows the EULA in an alert dialog and turns the user's choice into the b_es_offl_enabled
 * setting. Accept writes 1. Deny and the back key open SettingsDialog and write whatever the
 * preference currently holds, defaulting to enabled. answered() stores the value in the secure
 * setting and in the preferences, broadcasts ACTION_EULA_ANSWERED for EulaAcceptance, then
 * finishes. Turning the screen off or cancelling closes the dialog without answering, and
 * EulaAcceptance reopens it on the next screen-on.
 */
package com.obdara.android.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class EulaDialog extends Activity implements ScreenObserver {

    private SharedPreferences mPrefs = null;
    private ScreenReceiver mScreenReceiver = null;
    private AlertDialog mAlert = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ESLog.on)
            Log.d("EasySmart", "EulaDialog");

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver(this);
        // Registered on the application context, so it must be unregistered explicitly; answered,
        // ScreenOff and onDestroy each do so and null the field to avoid unregistering twice.
        getApplicationContext().registerReceiver(mScreenReceiver, filter);
 
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The dialog is skipped only when neither preference exists yet: a toast is shown and the
        // activity finishes.
        if (!mPrefs.contains("Ready_to_run")
                && !mPrefs.contains("Eula-accepted")) {
            Toast toast = Toast.makeText(getApplicationContext(), getApplicationContext()
                    .getString(R.string.eulaNotReady), Toast.LENGTH_LONG);
            toast.show();
            finish();
        } else {
            String eula = Utils.getEulaText(getApplicationContext());

            // call for layout inflation
            View eview = LayoutInflater.from(this).inflate(R.layout.headless_eula, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getApplicationContext().getString(R.string.eulaTitle);
            if (title != null && title.length() > 0)
                builder.setTitle(title);
            builder.setView(eview);

            TextView tv = (TextView) eview.findViewById(R.id.textView1);
            String eulaLink = getString(R.string.eulaLink);
            // The first "@@@here@@@" in the EULA text is replaced by the link string before the
            // text is rendered as HTML, and LinkMovementMethod makes its links clickable.
            tv.setText(Html.fromHtml(eula.replaceFirst("@@@here@@@", eulaLink)),
                    TextView.BufferType.SPANNABLE);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling is treated like the screen going off: the activity closes and no
                    // answer is broadcast.
                    EulaDialog.this.ScreenOff();
                }
            });

            // cancel button to disable offloading
            builder.setNegativeButton(getApplicationContext().getString(R.string.eulaDeny),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent i = new Intent(getApplicationContext(), SettingsDialog.class);
                            i.putExtra(EulaDialog.class.getName(), true);
                            startActivity(i);
                            int offloadEnabled;
                            // Deny does not force offloading off; it keeps the current preference,
                            // so with no stored value it answers 1.
                            if (mPrefs.getBoolean("b_es_offl_enabled", true))
                                offloadEnabled = 1;
                            else
                                offloadEnabled = 0;
                            answered(offloadEnabled);
                        }
                    });

            // ok button to enable offloading
            builder.setPositiveButton(getApplicationContext().getString(R.string.eulaAccept),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (ESLog.on)
                                Log.d("EasySmart", "EulaDialog PositiveButton");
                            answered(1);
                        }
                    });

            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Only the first down event of the back key answers. Returning true for every
                    // back event, the up included, consumes the key so the dialog's default back
                    // handling does not run.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        if (event.getAction() != KeyEvent.ACTION_UP) {
                            Intent i = new Intent(getApplicationContext(), SettingsDialog.class);
                            i.putExtra(EulaDialog.class.getName(), true);
                            startActivity(i);
                            int offloadEnabled;
                            if (mPrefs.getBoolean("b_es_offl_enabled", true))
                                offloadEnabled = 1;
                            else
                                offloadEnabled = 0;
                            answered(offloadEnabled);
                        }
                        return true;
                    }
                    return false;
                }
            });

            mAlert = builder.create();
            mAlert.show();
        }
    }

    /**
     * Eula accepted or not accepted
     * 
     * @param enable easysmart offload enabled 1 / easysmart offload disabled 0
     */
    private void answered(int enable) {
        if (mScreenReceiver != null) {
            getApplicationContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }

        // A failure to write the secure setting is only logged, and the preference below is
        // written either way.
        try {
            Settings.Secure.putInt(getApplicationContext().getContentResolver(),
                    "b_es_offl_enabled", enable);
        } catch (Exception ex) {
            if (ESLog.on)
                Log.d("EasySmart", ex.getMessage());
        }

        SharedPreferences.Editor edit = mPrefs.edit();
        if (enable == 1) {
            edit.putBoolean("b_es_offl_enabled", true);
        } else {
            edit.putBoolean("b_es_offl_enabled", false);
        }
        edit.commit();

        // Received by EulaAcceptance, which then records the answer against the current EULA hash
        // and notifies its observer.
        Intent i = new Intent("com.obdara.cm.ACTION_EULA_ANSWERED");
        getApplicationContext().sendBroadcast(i);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mScreenReceiver != null) {
            getApplicationContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void ScreenOn() {
    }

    @Override
    public void ScreenOff() {
        // Closes without answering, so no broadcast is sent and the stored answer stays unchanged.
        if (mScreenReceiver != null) {
            getApplicationContext().unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        if (mAlert != null)
            mAlert.dismiss();
        finish();
    }

}
