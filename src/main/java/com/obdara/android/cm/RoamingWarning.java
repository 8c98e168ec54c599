/*
 * An activity that only shows a roaming warning dialog built from an inflated layout, and finishes
 * when the dialog is cancelled. Dismiss cancels the dialog. Disable cancels it and then opens the
 * data roaming settings screen, first through the phone app's settings component and, if that is
 * not found, through any app that handles the action.
 */
package com.obdara.android.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RoamingWarning extends Activity {

	private final Context context = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("");
	
		LinearLayout eview = (LinearLayout)LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.headless_roaming_toast_layout, null);

		builder.setView(eview);

		TextView allTextMessages = (TextView) eview.findViewById(R.id.roaming_text);
		// Lets the message scroll inside its view when it is longer than the space the layout
		// gives it.
		allTextMessages.setMovementMethod(new ScrollingMovementMethod());
		allTextMessages.setText(getApplicationContext().getString(R.string.roaming_text));
		// Both buttons cancel rather than dismiss, so this listener's finish() runs on either path
		// and the activity never outlives its dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		((Button)eview.findViewById(R.id.buttonDismiss)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.cancel();		
			}
		});
		((Button)eview.findViewById(R.id.buttonDisable)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alert.cancel();
				Intent i = new Intent("android.settings.DATA_ROAMING_SETTINGS");

				// This explicitly targets the phone app's settings component; a device without it
				// gets whichever app answers the roaming settings action.
				ComponentName cName = new ComponentName(
						"com.android.phone",
						"com.android.phone.Settings");

				i.setComponent(cName);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException e) {
					// setComponent returns the same intent, so the retry resolves by action alone.
					startActivity(i.setComponent(null));
				}
			}
		});
		alert.show();
	}

}
