/*
 * Prompts for a Wi-Fi password in an AlertDialog and reports the outcome to a
 * PasswordQueryObserver: PasswordQueried with the text and the ScanResult on OK, PasswordCancelled
 * on Cancel or when the dialog is cancelled. The OK button starts disabled and a text watcher
 * enables it once the entry is long enough for the network's security. The listeners read
 * observer, wifi and alert from fields, so a second call on the same instance redirects the first
 * dialog's callbacks.
 */
package com.obdara.android.cm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.wifi.ScanResult;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordQueryDialog {

	private PasswordQueryObserver observer = null;
	private AlertDialog alert = null;
	private ScanResult wifi = null;
	public PasswordQueryDialog() {
	}

	public void queryPassword( PasswordQueryObserver observer, Context ctx, ScanResult wifi, final boolean cancelParent ) {
		this.observer = observer;
		this.wifi = wifi;
		View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.headless_password, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.text_wifi_password);
		builder.setView(textEntryView);
		// Cancelling the dialog, such as with the back key, reports a cancel just as the Cancel
		// button does.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog ) {
				PasswordQueryDialog.this.observer.PasswordCancelled();
			}
		});

		TextView pwdView = (TextView) textEntryView.findViewById(R.id.password_view);
		CheckBox showPassword = (CheckBox) textEntryView.findViewById(R.id.password_display);

		final EditText pwd = (EditText) textEntryView.findViewById(R.id.password_edit);
		TextWatcher tw = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// WPA2 networks need at least 8 characters, others at least 1; for capabilities
				// "[WPA2-PSK-CCMP]" a 7-character entry keeps OK disabled and the 8th enables it.
				if (PasswordQueryDialog.this.wifi.capabilities.contains("WPA2")) {
					PasswordQueryDialog.this.alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 8);
				} else {
					PasswordQueryDialog.this.alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length() >= 1);
				}
			}

			public void afterTextChanged(Editable s) {
			}
		};
		pwd.addTextChangedListener(tw);
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// An identity transformation shows the text in clear; unchecking restores
					// masking.
					pwd.setTransformationMethod(new TransformationMethod() {

						public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
								Rect previouslyFocusedRect) {
						}

						public CharSequence getTransformation(CharSequence source, View view) {
							return source;
						}
					});
				} else {
					pwd.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});

		showPassword.setVisibility(View.VISIBLE);
		pwd.setVisibility(View.VISIBLE);
		pwdView.setVisibility(View.VISIBLE);


		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PasswordQueryDialog.this.observer.PasswordQueried( pwd.getText().toString(), 
						PasswordQueryDialog.this.wifi);
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PasswordQueryDialog.this.observer.PasswordCancelled();
			}
		});

		this.alert = builder.create();
		this.alert.show();

		// Done after show(), because the dialog's buttons only exist once it has been shown; the
		// text watcher enables the button later.
		this.alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

}
