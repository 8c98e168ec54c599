/*
 * Shows a non-cancelable activation-failed alert. Either the OK button or a 10-second timer
 * broadcasts ACTION_STOP_ES and finishes the activity.
 */
package com.obdara.android.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class ActivationFailedDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AlertDialog alert; 
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getApplicationContext().getString(R.string.activation_failed_text))
		       .setCancelable(false)
		       .setPositiveButton(getApplicationContext().getString(R.string.ts_ok_label), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent intent = new Intent("com.obdara.cm.ACTION_STOP_ES");
		        	   getApplicationContext().sendBroadcast(intent);
		                ActivationFailedDialog.this.finish();		                
		           }
		       });
		alert = builder.create();
		alert.show();

		long delay = 10*1000; // 10 sec
		// The timer cancels itself after its one run, ending its background thread.
		final Timer t = new Timer();
		final AlertDialog temp = alert;
		t.schedule(new TimerTask() {
		    @Override
		    public void run() {
		    	   Intent intent = new Intent("com.obdara.cm.ACTION_STOP_ES");
		    	   getApplicationContext().sendBroadcast(intent);		    	
		    	temp.dismiss();
		    	ActivationFailedDialog.this.finish();
		    	t.cancel();
		    }

		}, delay);
	}
}
