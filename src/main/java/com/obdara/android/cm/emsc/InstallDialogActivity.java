/*
 * Activity that shows one confirmation dialog and then hands off to the system installer or
 * uninstaller. onCreate reads a file path and an action type from the launching intent, defaulting
 * to INSTALL, then sets the layout and opens the matching dialog. Confirming starts a view or
 * delete intent in a new task and finishes this activity, while cancelling finishes it with no
 * action. Any other action type shows no dialog and leaves the activity open.
 */
package com.obdara.android.cm.emsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;

import java.io.File;

public class InstallDialogActivity extends Activity {
    
    /**
     * Values for the ACTIONTYPE extra; the caller must pass one of these for a dialog to appear.
     */
    static int INSTALL = 1;
    static int UNINSTALL = 2;
    
    /**
     * Keys of the extras the launching intent carries: FILENAME holds the APK path, and ACTIONTYPE
     * holds INSTALL or UNINSTALL.
     */
    static String FILENAME = "FILENAME";
    static String ACTIONTYPE = "TYPE";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File apkFile;
        Intent intent = getIntent();
        String filename = intent.getStringExtra(FILENAME);
        int type = intent.getIntExtra(ACTIONTYPE, INSTALL);
        
        if (type == INSTALL) {
            // The FILENAME extra must be present, because new File throws NullPointerException on
            // a null path.
            apkFile = new File(filename);
            setContentView(R.layout.headless_installdialogactivitylayout);
            doDialogInstall(apkFile);
        }
        if (type == UNINSTALL) {
            apkFile = new File(filename);
            setContentView(R.layout.headless_installdialogactivitylayout);
            doDialogUnInstall(apkFile);
        }
    }

    private void doDialogInstall(final File apkFile) {
        if (ESLog.on)
            Log.i("EasySmart", "doDialogInstall");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.update_found);

        String sUpdateFound = getString(R.string.update_found_message);

        // Replaces each literal "{app_name}" in the message with the brand string; the braces are
        // escaped because replaceAll takes a regular expression.
        sUpdateFound = sUpdateFound.replaceAll("\\{app_name\\}", getString(R.string.brandProduct));

        builder.setMessage(sUpdateFound);

        // setCancelable(false) below blocks dismissal by the back key or an outside touch, so this
        // listener runs only if the dialog is cancelled in code.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.setPositiveButton(R.string.ts_ok_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // This MIME type routes the file to the system package installer.
                        intent.setDataAndType(Uri.fromFile(apkFile),
                                "application/vnd.android.package-archive");
                        // The intent is started from the application context rather than an
                        // activity, and Android requires FLAG_ACTIVITY_NEW_TASK for that.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(intent);
                        finish();
                    }

                });

        // Only the install dialog sets this; the uninstall dialog keeps the default and can be
        // dismissed by back or an outside touch, which finishes the activity.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        
        if (ESLog.on)
            Log.i("EasySmart", "alert.show");
        
        alert.show();
    }

    private void doDialogUnInstall(final File apkFile) {
        if (ESLog.on)
            Log.i("EasySmart", "doDialogInstall");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The uninstall dialog has an empty title and puts the brand name at the start of its
        // message instead.
        builder.setTitle("");
        builder.setMessage(getString(R.string.brandProduct) + " " + getString(R.string.uninstall_notice));

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.setPositiveButton(R.string.ts_ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {

                // The delete request names a fixed package URI, which the system uninstaller then
                // asks the user to confirm.
                Uri packageURI = Uri.parse("package:com.obdara.android.cm");
                Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageURI);
                uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                getApplicationContext().startActivity(uninstallIntent);
                // Let's finish this activity, no need to wait for confirmation
                finish();
                        }

                });
       
        AlertDialog alert = builder.create();
        if (ESLog.on)
            Log.i("EasySmart", "alert.show");
        
        // AlertDialog creates its buttons only once shown, so the getButton call below has to
        // follow show().
        alert.show();
        
        // Set buttons status
        Button b = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setEnabled(false);
    }
}
