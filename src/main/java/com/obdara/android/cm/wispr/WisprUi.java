/*
 * Runs as an activity with no visible layout of its own. It binds to the updater service, and once
 * connected it either sends an SMS credential request on its own or shows one of two dialogs: a
 * choice dialog with SMS, browser, credential entry, Wi-Fi off and forget-network buttons, or a
 * username/password form. The ssid and dialog-mode extras are read from the launching intent in
 * onCreate, and the service callback then decides which UI to show. Entered credentials are
 * stored, the service is told the dialog is off, and a logon is started. onDestroy dismisses the
 * current dialog, clears the dialog flag and unbinds.
 */
package com.obdara.android.cm.wispr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.IUpdaterService;
import com.obdara.android.cm.R;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;
import com.obdara.android.cm.wispr.sms.WisprSendSMS;

import org.apache.http.auth.UsernamePasswordCredentials;

public class WisprUi extends Activity {

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected.
	 */
	private IUpdaterService mService = null;
	/**
	 * Set from the intent before binding so the connection callback can ask the service whether
	 * this network is an operator access point.
	 */
	private String ssid = null;
	/**
	 * Matched with contains, so any extra value containing SEND_ENTER_CANCEL selects the choice
	 * dialog instead of the credential form.
	 */
	private String mDialogRequired = null;
	final static String DIALOG_REQUIRED = "DialogRequired";
	final static String SEND_ENTER_CANCEL = "SendEnterCancel";
	final static String SSID_FOR_CRED_REQUEST = "SSID_FOR_CRED_REQUEST";

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IUpdaterService.Stub.asInterface(service);
			ConfigXmlParser configXmlParser = ConfigXmlParser
					.getConfigXmlParser(getApplicationContext());
			try {
				// The automatic SMS path needs both the automatic_sms config flag and the service
				// reporting the ssid as an operator AP; otherwise a dialog is shown.
				if (configXmlParser.itemBoolean("automatic_sms")
						&& mService != null
						&& mService
								.OperatorAp(ssid)) {
					// runOnUiThread calls the Thread's run() rather than starting it, and the
					// callback already runs on the main thread, so the SMS is sent here, before
					// finish() below.
					WisprUi.this.runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {
							SendSMSForCredentials();
						}
					}));
					finish();
				}
				else {
					// Marks a WISPr dialog as showing; it is cleared by WisprDialogOff in the OK
					// handler or in onDestroy.
					mService.WisprDialogOn();
					if (mDialogRequired != null
							&& mDialogRequired.contains(SEND_ENTER_CANCEL)) {
						showEnterRequestCancelDialog(getIntent()
								.getStringExtra(SSID_FOR_CRED_REQUEST));
					} else {
						askWisprCredentials(getIntent().getStringExtra(
								SSID_FOR_CRED_REQUEST));
					}
				}
			} catch (RemoteException e) {
				// On a remote failure nothing is shown and the activity stays open until it is
				// closed another way.
				if (ESLog.on)
					Log.e("EasySmart", "" + e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;

		}
	};
	/**
	 * The dialog currently on screen; showing a credential form replaces it, and onDestroy
	 * dismisses whatever it holds.
	 */
	private AlertDialog alert = null;

	@Override
	protected void onDestroy() {
		// Dismissing before the activity goes away keeps the dialog window from outliving it.
		if (alert != null) {
			alert.dismiss();
		}
		alert = null;
		// WisprDialogOff is only sent if the binding was ever made.
		if (mService != null) {
			try {
				mService.WisprDialogOff();
			} catch (RemoteException e) {
				if (ESLog.on)
					Log.e("EasySmart", "" + e.getMessage());
			}
		}
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ssid = getIntent().getStringExtra(SSID_FOR_CRED_REQUEST);
		bindService(new Intent(this, UpdaterService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		// no ui required in this case .
		setContentView(R.layout.headless_installdialogactivitylayout);

		// Service connection callbacks are delivered on the main thread after onCreate returns, so
		// the callback sees this value even though it is set after bindService.
		mDialogRequired = getIntent().getStringExtra(DIALOG_REQUIRED);
	}

	/**
	 * Asks the service to log on by starting UpdaterService with the ACTION_DO_WISPR_LOGON action
	 * string.
	 */
	private void doWisprLogon() {
		if (ESLog.on)
			Log.i("EasySmart", " WisprUi doWisprLogon");

		Intent updateservice = new Intent(getApplicationContext(),
				UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_DO_WISPR_LOGON");

		getApplicationContext().startService(updateservice);
	}

	private void askWisprCredentials(final String ssid) {
		LayoutInflater factory = LayoutInflater.from(this);

		final View textEntryView = factory.inflate(
				R.layout.headless_wisprcredential, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.text_wisprcredentials);
		builder.setView(textEntryView);

		// Cancelling, for example with the back key, finishes the activity without storing
		// anything.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				WisprUi.this.finish();
			}
		});

		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String username = ((EditText) textEntryView
								.findViewById(R.id.username_edit)).getText()
								.toString();
						String password = ((EditText) textEntryView
								.findViewById(R.id.password_edit)).getText()
								.toString();
						final UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
								username, password);
						// Stays false if the service call fails, so the credentials fall through
						// to per-ssid storage.
						Boolean operator = false;
						try {
							operator = mService.OperatorAp(ssid);
						} catch (RemoteException e1) {
							e1.printStackTrace();
						}
						// On an operator AP the credentials go to temporary operator storage, not
						// keyed by ssid. On other networks they are saved under the ssid.
						if (operator) {
							WisprCredentialsStorage
									.StoreTempOperatorCredentials(
											getApplicationContext(), credentials);
						} else {
							try {
								// An ssid of null or a single character skips storing, but the
								// logon below is still started.
								if (ssid != null && ssid.length() > 1) {
									WisprCredentialsStorage.StoreCredentials(
											getApplicationContext(), ssid,
											credentials);
								}
							} catch (Exception e) {
								if (ESLog.on)
									Log.e("EasySmart",
											"failed to store the WISPr credentials: "
													+ e.getMessage());
							}
						}
						if (mService != null) {
							try {
								mService.WisprDialogOff();
							} catch (RemoteException e) {
								if (ESLog.on)
									Log.e("EasySmart", "" + e.getMessage());
							}
						} else {
							if (ESLog.on)
								Log.e("EasySmart",
										"mService = null couldn't set wisprdialogoff");
						}
						// The logon starts whether or not storing succeeded.
						doWisprLogon();

						// This refers to the field, which holds this form because it is assigned
						// below before any click can arrive.
						alert.dismiss();
						WisprUi.this.finish();
					}
				});

		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						WisprUi.this.alert.dismiss();
						WisprUi.this.finish();
					}
				});
		builder.setInverseBackgroundForced(false);
		AlertDialog alert = builder.create();
		alert.show();

		/* destroy old alert */
		if (this.alert != null) {
			this.alert.dismiss();
		}
		this.alert = alert;
	}

	private void showEnterRequestCancelDialog(final String ssid) {
		if (ESLog.on)
			Log.i("EasySmart", " WisprUi showEnterRequestCancelDialog");

		LayoutInflater factory = LayoutInflater.from(this);

		final View eview = factory.inflate(R.layout.headless_requestentercancell, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.brandProduct);
		builder.setView(eview);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				WisprUi.this.finish();
			}
		});

		final AlertDialog alert = builder.create();

		ConfigXmlParser confParse = ConfigXmlParser
				.getConfigXmlParser(getApplicationContext());

		// If the service call fails, operator stays false, which hides the SMS button below.
		boolean operator = false;
		try {
			operator = mService.OperatorAp(ssid);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// The SMS button stays visible only when a phone number is configured and the network is
		// an operator AP; otherwise it is hidden.
		if (confParse.itemString("WisprCredentialsSmsPhoneNr", null) != null
				&& operator) {
		} else {
			Button buttonSms = (Button) eview.findViewById(R.id.requestsms);
			if (buttonSms != null) {
				buttonSms.setVisibility(Button.GONE);
			}
		}
		// With automatic SMS on an operator AP, manual credential entry is hidden.
		if (confParse.itemBoolean("automatic_sms") && operator) {
			Button button = (Button) eview.findViewById(R.id.entercred);
			if (button != null) {
				button.setVisibility(Button.GONE);
			}
		}

		((Button) eview.findViewById(R.id.requestsms))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SendSMSForCredentials();
						alert.dismiss();
						WisprUi.this.finish();
					}
				});
		((Button) eview.findViewById(R.id.openbrowser))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the portal page in a browser. The dialog is dismissed later by
						// onDestroy.
						Uri uri = Uri
								.parse("http://portal.example/homepage.html");
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						WisprUi.this.finish();
					}
				});
		((Button) eview.findViewById(R.id.entercred))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The form replaces this dialog; askWisprCredentials dismisses it through
						// the alert field.
						askWisprCredentials(ssid);
					}
				});
		((Button) eview.findViewById(R.id.disablewifi))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifiManager != null) {
							wifiManager.setWifiEnabled(false);
						}
						WisprUi.this.finish();
					}
				});
		((Button) eview.findViewById(R.id.forgetnetwork))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ForgetCurrentlyConnectedNetwork();
						WisprUi.this.finish();
					}
				});
		// Resizes the dialog when the soft keyboard appears.
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		alert.show();
		this.alert = alert;
	}

	/**
	 * Deletes the stored Wi-Fi configuration of the current connection and persists the change.
	 */
	private void ForgetCurrentlyConnectedNetwork() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wi = wifiManager.getConnectionInfo();
			if (wi != null) {
				int networkid = wi.getNetworkId();
				// Every valid id (0 and up) is removed. An id of -1, meaning no current network,
				// is left alone.
				if (networkid >= 0) {
					boolean success = wifiManager.removeNetwork(networkid);
					if (ESLog.on)
						Log.i("EasySmart", " WisprUi remove networkid ="
								+ networkid + " success=" + success);
					// The configuration is saved only after the removal succeeded.
					if (success) {
						success = wifiManager.saveConfiguration();
						if (ESLog.on)
							Log.i("EasySmart",
									" WisprUi save configuration success="
											+ success);
					}
				}
			}
		}
	}

	/**
	 * Builds the SMS from the configured phone number and text, using " " when no text is
	 * configured. It sends the SMS, then finishes the activity.
	 */
	private void SendSMSForCredentials() {
		if (ESLog.on)
			Log.i("EasySmart", " WisprUi SendSMSForCredentials");

		ConfigXmlParser confParse = ConfigXmlParser
				.getConfigXmlParser(getApplicationContext());

		WisprSendSMS sendSMS = new WisprSendSMS(
				confParse.itemString("WisprCredentialsSmsPhoneNr"),
				confParse.itemString("WisprCredentialsSmsText", " "));
		// run() executes directly on the calling thread here, which is the UI thread for both
		// callers.
		sendSMS.run();
		finish();
	}

}
