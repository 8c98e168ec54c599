/*
 * A background service that starts the connection-management engine, routes system and app intents
 * to it, and keeps one status-bar notification up to date. onCreate posts mReadyToRun, which waits
 * until device setup is complete and then calls initialize to build Props, PropertyListener,
 * Offload with its WisprDelegate, and EulaAcceptance. EulaAnswered then builds the data counter,
 * the notification, the phone listeners and the broadcast receivers, and registers them if the
 * b_es_offl_enabled preference allows. Until initialize has run, offload is null and
 * onStartCommand ignores every intent. mNotification is created only by setStartIcon, so
 * ShowNotification has no effect before that.
 */
package com.obdara.android.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.sms.OperatorMessage;
import com.obdara.android.cm.sms.OperatorMessageDbHelper;
import com.obdara.android.cm.sms.OperatorMessageHandler;
import com.obdara.android.cm.wispr.WisprDelegate;
import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;
import com.obdara.android.cm.wispr.sms.WisprSendSMS;
import com.obdara.android.datacounter.counter.DataCounter;
import com.obdara.android.datacounter.logdb.DataCounterDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Acts as OnPropsUpdateListener to redraw the notification when tunnel properties change, and as
 * EulaObserver to receive EulaAnswered. It also watches the shared preference b_es_offl_enabled to
 * attach or detach its receivers.
 */
public class UpdaterService extends Service implements OnPropsUpdateListener,
		SensorEventListener, EulaObserver,
		android.content.SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "EasySmart";
	/**
	 * Every notify call in this service posts under this one id, so each new icon and text
	 * replaces the previous notification.
	 */
	private static final int HELLO_ID = 1;
	/** Signature permission a sender of the app's own broadcasts holds (manifest). */
	private static final String BROADCAST_PERMISSION = "com.obdara.android.cm.permission.BROADCAST";
	private final String ns = Context.NOTIFICATION_SERVICE;
	private PhoneListener phonelistener;
	private PhoneStateListener phoneStateListener;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Icon chosen by the last onPropsUpdate; ACTION_APP_STARTED redraws the notification with it.
	 */
	private int backgroundicon = R.drawable.icon;
	private WifiEvents wifievents = null;
	private ScreenReceiver screenReceiver = null;
	private BatteryMonitor batteryMonitor = null;
	private ConnectivityListener connectivityListener = null;
	private Handler mHandler = null;
	private TelephonyManager telephonyManager = null;
	/**
	 * Both sysprop and offload stay null until initialize runs; onStartCommand and onDestroy test
	 * offload against null to tell whether setup has finished.
	 */
	protected PropertyListener sysprop = null;
	protected Offload offload = null;
	/**
	 * Worker thread that runs the shared OperatorMessageHandler; a new SMS waits for it to finish
	 * before the handler's message and number are overwritten.
	 */
	private Thread operatorMessage = null;
	/**
	 * Only read and written through the binder; nothing else in this service acts on it.
	 */
	private boolean screenWlanActivation = false;
	private Props props;
	private OperatorMessageHandler operatorMessageHandler = null;
	/**
	 * Set to true by ActivationReceiver on ACTION_STOP_ES and not cleared anywhere here. Once
	 * true, onStartCommand ignores every action.
	 */
	private boolean clientNotActivated = false;

	private boolean isLoggingEnabled = false;
	private ActivationReceiver activationReceiver = null;
	private OperatorMessageReceiver operatorMessageReceiver = null;
	private EmsUpdateReceiver emsReceiver = null;
	private OperatorMessage smsReceiver = null;
	/**
	 * Guards registerReceivers and unregisterReceivers so each receiver is registered at most once
	 * and unregistered only while registered. Context.unregisterReceiver throws for a receiver it
	 * does not know.
	 */
	private boolean receiversRegistered = false;
	
	private BroadcastReceiver rssiFilterBroadcastReceiver = null;
	private BroadcastReceiver wifip2pFilterBroadcastReceiver = null;
	private IntentFilter wifiFilter = null;
	private IntentFilter batteryFilter = null;
	private IntentFilter screenFilter = null;
	private IntentFilter rssiFilter = null;
	private IntentFilter connectivityFilter = null;
	private IntentFilter activationFilter = null;
	private IntentFilter operatorMessageFilter = null;
	private IntentFilter emsUpdateFilter = null;
	private IntentFilter smsFilter = null;
	private IntentFilter wifip2pFilter = null;

	/**
	 * Retry posted when NotificationManager was not yet available; it skips drawing the icon while
	 * offload is stopped.
	 */
	private final Runnable mStartIcon = new Runnable() {
		public void run() {
			if (!offload.getIsOfloadStopped()) {
				setStartIcon();
			}
		}
	};

	/**
	 * Static, so it outlives this service instance; EulaAnswered uses its null state to run its
	 * one-time setup only once per process.
	 */
	public static DataCounter dc = null;
	private EulaAcceptance mEulaAcceptance = null;
	private SettingsContentObserver settingsContentObserver = null;

	private HFACompletion mHFACompletion = null;
	/**
	 * Set either by the setup-completed broadcast or by the first mReadyToRun pass that finds
	 * setup complete but Ready_to_run false. The next such pass then stores Ready_to_run and
	 * initializes.
	 */
	private boolean mOemSetupCompleted = false;

	/**
	 * Each bind returns a new stub. Its methods forward to offload and its WisprDelegate, which
	 * exist only after initialize has run.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new IUpdaterService.Stub() {
			public WisprStatus getWisprStatus() throws RemoteException {
				return offload.getWisprDelegate().getWisprStatus();
			}

			public void setWisprStatus(WisprStatus newstatus)
					throws RemoteException {
				offload.getWisprDelegate().setwisprStatus(newstatus);
			}

			public void doWisprLogin() throws RemoteException {
				offload.getWisprDelegate().startWisprLogon();
			}

			public void doWisprLogout() throws RemoteException {
				offload.getWisprDelegate().doWisprLogout();
			}

			public void WifiDialogOn() throws RemoteException {
				offload.setWifiDialogOpen(true);
			}

			public boolean getScreenWlanActivation() throws RemoteException {
				return screenWlanActivation;
			}

			public void setScrenWlanActivation(boolean activation)
					throws RemoteException {
				screenWlanActivation = activation;

			}

			public void WifiDialogOff(int ap) throws RemoteException {
				offload.setWifiDialogOpen(false);
			}

			public void WisprDialogOn() throws RemoteException {
				offload.getWisprDelegate().setWisprDialogOn(true);
			}

			public void WisprDialogOff() throws RemoteException {
				offload.getWisprDelegate().setWisprDialogOn(false);
			}

			public boolean EasySmartNotActivated() throws RemoteException {
				return clientNotActivated;
			}

			// Returns true when the SSID table holds at least one row for this BSSID; the cursor
			// is closed on both paths.
			public boolean OperatorAp(String bssid) throws RemoteException {
				boolean ret = false;
				Cursor c = offload.mWdb.fetchSsid(bssid);
				if (c != null && c.getCount() > 0) {
					ret = true;
				}
				if (c != null) {
					c.close();
				}

				return ret;

			}
		};

	}

	/**
	 * Runs a handler chosen by the intent action. Nothing is done before initialize has set
	 * offload, while offload is stopped, or after activation has failed. START_STICKY asks the
	 * system to restart the service if it is killed, and on such a restart intent is null, which
	 * the first check covers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (intent != null && offload != null) {
			String action = intent.getAction();
			final Context context = getApplicationContext();

			if (ESLog.on) {
				Log.i(TAG, "Action: " + action);
			}

			if (offload.getIsOfloadStopped()) {
				if (ESLog.on) {
					Log.i(TAG, "Offload stopped.");
				}
			} else if (clientNotActivated) {
				if (ESLog.on) {
					Log.i(TAG, "Client not activated");
				}
			} else if ("com.obdara.cm.ACTION_OPERATOR_SMS_RECEIVED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_OPERATOR_SMS_RECEIVED");
				}
				// The handler object is shared, so the earlier thread must finish before
				// setMessage and setNumber change its fields. join blocks the main thread, on
				// which onStartCommand runs, until that happens.
				if (operatorMessage != null && operatorMessage.isAlive()) {
					try {
						operatorMessage.join();
					} catch (InterruptedException e) {
					}
				}

				String message = intent
						.getStringExtra("SMSCONTENTS");
				String number = intent
						.getStringExtra("SMSNUMBER");

				if (operatorMessageHandler == null) {
					operatorMessageHandler = new OperatorMessageHandler(context);
				}
				operatorMessageHandler.setMessage(message);
				operatorMessageHandler.setNumber(number);
				operatorMessage = new Thread(operatorMessageHandler);
				operatorMessage.start();
			} else if ("com.obdara.android.cm.BusyhourStart".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "BUSYHOUR_START");
				}
				offload.intoBusyHour();
			} else if ("com.obdara.android.cm.BusyhourEnd".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "BUSYHOUR_END");
				}
				offload.outofBusyHour();
			} else if ("com.obdara.cm.ACTION_APP_STARTED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_APP_STARTED");
				}
				ShowNotification(context, "EasySmart", backgroundicon);
			} else if ("com.obdara.cm.ACTION_RESET_OPERATOR_MESSAGES"
					.equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_RESET_OPERATOR_MESSAGES");
				}
				ShowNotification(context, "EasySmart",
						getNotificationIcon(context));
			} else if ("com.obdara.cm.ACTION_WIFI_DISABLED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_WIFI_DISABLED");
				}
				offload.getWisprDelegate().setWisprStateWifiDisabled();
				offload.wifiDisabled();
			} else if ("com.obdara.cm.ACTION_WIFI_ENABLED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_WIFI_ENABLED");
				}
				// Counts as a user action only when more than 10000 ms have passed since offload
				// last turned Wi-Fi on itself. For example, an enable event 3 s after weTurnWifiOn
				// is taken as the service's own and leaves userEnabledWifi unchanged.
				if (!offload.userEnabledWifi
						&& System.currentTimeMillis() - offload.weTurnWifiOn > 10000) {
					if (ESLog.on) {
						Log.w(TAG, "User enabled wifi");
					}
					offload.userEnabledWifi = true;
				}
			} else if ("com.obdara.cm.ACTION_SHOW_TOAST".equals(action)) {
				String message = intent
						.getStringExtra("message");
				if (ESLog.on) {
					Log.i(TAG, "ACTION_SHOW_TOAST:" + message);
				}
				ShowToast(context, message);
			} else if ("com.obdara.cm.ACTION_SHOW_NOTOFOCATION"
					.equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_SHOW_NOTIFICATION");
				}
				String message = intent
						.getStringExtra("message");
				// Callers may pass their own icon resource; without the extra, the message icon is
				// used.
				int iconId = intent.getIntExtra("icon",
						R.drawable.icon_message);
				ShowNotification(context, message, iconId);
			} else if ("com.obdara.cm.ACTION_SHOW_ROAMING_TOAST"
					.equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_SHOW_ROAMING_TOAST");
				}
				// The activity class is looked up by name; if it is absent, the launch is skipped.
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service.
				Class roaming = null;
				try {
					roaming = Class.forName("com.obdara.android.cm.RoamingWarning");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (roaming != null) {

					startActivity(new Intent(getApplicationContext(), roaming)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			} else if ("com.obdara.cm.ACTION_GET_WISPR_CREDENTIALS".equals(action)) {

				if (ESLog.on) {
					Log.i(TAG, "ACTION_GET_WISPR_CREDENTIALS");
				}
				final String message = intent
						.getStringExtra("message");

				// The message extra is handed unchanged to the WISPr delegate, which handles the
				// credentials.
				offload.getWisprDelegate().wisprCredentials(message);
			} else if ("android.intent.action.ACTION_POWER_CONNECTED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_POWER_CONNECTED");
				}
				// The static charger flag is set before offload reacts, so offload sees the new
				// power state.
				BatteryMonitor.setCharger(true);
				offload.powerConnected();
			} else if ("android.intent.action.ACTION_POWER_DISCONNECTED".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_POWER_DISCONNECTED");
				}
				BatteryMonitor.setCharger(false);
				offload.powerDisconnected();

			} else if ("android.net.wifi.SCAN_RESULTS"
					.equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "SCAN_RESULTS_AVAILABLE_ACTION");
				}
				offload.wifiScanResultsAvailable();
			} else if ("com.obdara.cm.ACTION_OPEN_BROWSER".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_OPEN_BROWSER");
				}
				offload.openBrowser();
			} else if ("com.obdara.cm.ACTION_DO_WISPR_LOGON".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_DO_WISPR_LOGON");
				}
				offload.getWisprDelegate().startWisprLogon();

			} else if ("com.obdara.cm.ACTION_WISPR_CHECK_END".equals(action)) {
				offload.getWisprDelegate().wisprCheckEnd();
			} else if ("com.obdara.cm.ACTION_RELOAD_CONFIG".equals(action)) {
				if (ESLog.on) {
					Log.i(TAG, "ACTION_RELOAD_CONFIG");
				}
				// After the configuration is reloaded, the notification_bar_icon setting is
				// applied again: on redraws the icon, off removes the notification.
				offload.reloadConfig();

				ConfigXmlParser confParse = ConfigXmlParser
						.getConfigXmlParser(getApplicationContext());
				if (confParse.itemBoolean("notification_bar_icon")) {
					setStartIcon();
				} else if (mNotificationManager != null) {
					mNotificationManager.cancel(HELLO_ID);
				}
			} else if ("com.obdara.android.cm.TurnWlanPowerOn".equals(action)) {
				offload.wlanPowerOn();
			} else if ("com.obdara.android.cm.BsidRefresh".equals(action)) {
				offload.bsidRefresh();
			} 
		}

		return START_STICKY;
	}

	/**
	 * Creates the shared mNotification, which ShowNotification later updates in place. If
	 * NotificationManager cannot be obtained, it schedules mStartIcon to try again in 20 s. When
	 * notification_bar_icon is off, nothing is drawn.
	 */
	private void setStartIcon() {

		if (ESLog.on) {
			Log.i(TAG, "setStartIcon");
		}

		ConfigXmlParser confParse = ConfigXmlParser
				.getConfigXmlParser(getApplicationContext());
		if (confParse.itemBoolean("notification_bar_icon")) {

			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(ns);
			}

			if (mNotificationManager == null) {
				mHandler.postDelayed(mStartIcon, 20 * 1000); // Re-run after 20
															// seconds
			} else {
				int icon = getNotificationIcon(getApplicationContext());
				CharSequence tickerText = getString(R.string.brand);
				long when = System.currentTimeMillis();

				mNotification = new Notification(icon, tickerText, when);

				CharSequence contentTitle = getString(R.string.brandProduct);
				Class easySmart = null;
				try {
					easySmart = Class.forName("com.obdara.android.cm.EasySmart");
				} catch (ClassNotFoundException e) {

					e.printStackTrace();
				}

				if (easySmart != null) {
					Intent notificationIntent = new Intent(this, easySmart);
					// Request code 0 and flags 0, so each call reuses the same PendingIntent for
					// the main activity.
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, notificationIntent, 0);

					mNotification.setLatestEventInfo(this, contentTitle, null,
							contentIntent);

					mNotificationManager.notify(HELLO_ID, mNotification);
				} else {
					if (ESLog.on) {
						Log.i(TAG, "Notification bar icon set to off according config file");
					}
				}

			}
		}

	}

	/**
	 * mReadyToRun treats a return of 1 as setup complete. Any other value ends that pass without
	 * rescheduling, so only a later setup-completed broadcast starts another check.
	 */
	private int checkHFACompletion() {

		return mHFACompletion.isHFACompleted(getApplicationContext());

	}

	/**
	 * Builds the objects in dependency order: Props feeds PropertyListener, which Offload needs,
	 * and the WisprDelegate and EulaAcceptance both get this service for callbacks. It then
	 * watches b_es_offl_enabled both as a secure setting and as a shared preference.
	 */
	private void initialize() {

		props = new Props();
		sysprop = new PropertyListener(props);

		offload = new Offload(getApplicationContext(), sysprop);

		offload.setWisprDelegate(new WisprDelegate(getApplicationContext(),
				UpdaterService.this));

		mEulaAcceptance = new EulaAcceptance(getApplicationContext(),
				UpdaterService.this);

		mHandler = new Handler();
		// The observer delivers onChange through this handler, on the thread that created it.
		settingsContentObserver = new SettingsContentObserver(mHandler);
		Uri uri = Settings.Secure.getUriFor("b_es_offl_enabled");
		getApplicationContext().getContentResolver().registerContentObserver(
				uri, false, settingsContentObserver);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		prefs.registerOnSharedPreferenceChangeListener(this);	
		
	}

	/**
	 * Startup is deferred, and mReadyToRun first runs 1 s later. If Ready_to_run has not been
	 * stored as true, a receiver for the setup-completed broadcast is also registered; it marks
	 * setup done and restarts the 1 s countdown.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mHFACompletion = new HFACompletion(getApplicationContext());

		mHandler = new Handler();

		mHandler.postDelayed(mReadyToRun, 1000);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		boolean isReady = prefs.getBoolean("Ready_to_run", false);
		
		if(!isReady) {
			IntentFilter setupCompletedFilter = new IntentFilter("com.sprint.android.ACTION_SETUP_COMPLETED");
			
			registerReceiver((new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				mOemSetupCompleted = true;
				// Removing the callback first keeps at most one mReadyToRun pending.
				mHandler.removeCallbacks(mReadyToRun);
				mHandler.postDelayed(mReadyToRun, 1000);
				
			}
		}), setupCompletedFilter);
		}
	}

	/**
	 * When setup is complete (1), there are three outcomes. If Ready_to_run is already true,
	 * initialize runs at once. Otherwise the first pass waits oem_setup_timer minutes, and the
	 * next pass stores Ready_to_run and initializes. If the broadcast has already set
	 * mOemSetupCompleted, that wait is skipped.
	 */
	private final Runnable mReadyToRun = new Runnable() {
		public void run() {
			// Drops any duplicate pending post, so a run scheduled below is the only one pending.
			mHandler.removeCallbacks(mReadyToRun);

			int setupComplete = checkHFACompletion();
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			boolean readyToRun = prefs.getBoolean("Ready_to_run",
					false);
			if (ESLog.on) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy/MM/dd HH:mm:ss");
				Log.i("EasySmart", "Setup check: " + mOemSetupCompleted + " "
						+ setupComplete + " " + readyToRun);
			}
			
			if (setupComplete == 1 && readyToRun) {
				initialize();
			} else if (setupComplete==1 && !readyToRun){
				if (!mOemSetupCompleted) {
					// Start oem_setup_timer
					mOemSetupCompleted = true;
					ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(getApplicationContext());
					int timer = confParse.itemInt("oem_setup_timer", 10);
					// The timer is in minutes: the default of 10 gives 10 * 60 * 1000 = 600000 ms.
					mHandler.postDelayed(mReadyToRun, (timer * 60 * 1000));
				} else {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("Ready_to_run", true);
					// commit writes synchronously, so the flag is stored before initialize runs,
					// and later onCreate calls skip the broadcast wait.
					edit.commit();
					initialize();
				}
			}
		}
	};

	/**
	 * EulaObserver callback. The offload status is refreshed on every call. Everything else is
	 * guarded by the static dc and runs once per process: data counter, logging switch,
	 * notification, listeners, cleanup of the install file, credential SMS, startup script and
	 * receiver registration.
	 */
	public void EulaAnswered() {

		offload.handleOffloadStatus();

		if (dc == null) { // This should only run once

			dc = new DataCounter(getApplicationContext(), null);
			offload.setDataCounter(dc);

			final ConfigXmlParser confParse = ConfigXmlParser
					.getConfigXmlParser(getApplicationContext());
			// Statistics are collected only when they are configured and offload is not stopped.
			if (confParse.itemBoolean("statistics")
					&& !offload.getIsOfloadStopped()) {
				dc.startReceiving();
			} else {
				dc.stopReceiving();
			}

			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			String id = "holden" + telephonyManager.getDeviceId();
			// ESLog.on is replaced here, so every later log check in the app follows the
			// configuration and this id.
			isLoggingEnabled = ESLog.isLoggingEnabled(confParse, id);
			ESLog.on = isLoggingEnabled;

			final Context context = getApplicationContext();

			mNotificationManager = (NotificationManager) getSystemService(ns);

			if (mNotificationManager == null) {
				if (ESLog.on) {
					Log.i(TAG, "mNotificationManager not ready");
				}
				mHandler.postDelayed(mStartIcon, 20 * 1000); // Re-run after 20
																// seconds
			} else {
				setStartIcon();
			}

			
			
			// From here on, listeners and receivers are only built; registerReceivers attaches
			// them at the end if the offload preference allows.
			props.registerPropsUpdateListener(this);
			phonelistener = new PhoneListener(props, context, this);
			wifievents = new WifiEvents();

			wifiFilter = new IntentFilter(
					WifiManager.NETWORK_STATE_CHANGED_ACTION);

			wifiFilter
					.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

			batteryMonitor = new BatteryMonitor();

			screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);

			screenReceiver = new ScreenReceiver(offload);

			rssiFilter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
			
			rssiFilterBroadcastReceiver = new BroadcastReceiver() {

				public void onReceive(Context context, Intent intent) {
					offload.rssiChanged();
				}
			};

			connectivityFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			connectivityFilter
					.addAction("android.net.fourG.wimax.WIMAX_NETWORK_STATE_CHANGED");
			connectivityFilter
					.addAction("android.net.wimax.WIMAX_STATUS_CHANGED");

			connectivityListener = new ConnectivityListener(offload);
			mHandler = new Handler();
			// On each cell change it checks busy hour again. On GSM it broadcasts
			// ACTION_GSM_LOCATION_CHANGED. On CDMA with WiMAX active, it stores the base station
			// id under WIMAXBSID in the wimax0 data counter database.
			phoneStateListener = new PhoneStateListener() {
				public void onCellLocationChanged(CellLocation location) {
					if (ESLog.on) {
						Log.i(TAG, "onCellLocationChanged");
					}

					offload.checkBusyHour();

					if (telephonyManager != null) {
						if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)) {

							Intent intent = new Intent(
									"com.obdara.cm.ACTION_GSM_LOCATION_CHANGED");
							getApplicationContext().sendBroadcast(intent);
						} else if ((telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
								&& offload.wimaxActive()) {
							CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) (telephonyManager
									.getCellLocation());
							if (cdmaCellLocation != null) {
								if (ESLog.on) {
									Log.i(TAG,
											"WIMAX connected to: "
													+ ((CdmaCellLocation) telephonyManager
															.getCellLocation())
															.getBaseStationId());
								}
								DataCounterDb db = new DataCounterDb(
										getApplicationContext());
								db.open("wimax0");
								db.createEntry(
										"WIMAXBSID",
										"" + ((CdmaCellLocation) telephonyManager
												.getCellLocation())
												.getBaseStationId());
								db.close();
							}

						}
					}

					// confParse is final, so this listener can read the configuration long after
					// EulaAnswered has returned.
					if (confParse.itemBoolean("track_cell_location")) {
						offload.trackDeviceLocation();
					}
				}

			};

			// Reads up to 512 bytes of EasySmart_install.txt as a UTF-8 path, deletes the file it
			// names, then deletes EasySmart_install.txt itself. If the file is missing,
			// IOException skips all of this and is only logged.
			FileInputStream in = null;
			try {
				in = context.openFileInput("EasySmart_install.txt");
				int bytes = 512;
				byte[] buffer = new byte[bytes];
				in.read(buffer);

				String content = new String(buffer, "UTF8");
				// trim also strips the zero bytes left in the unfilled part of the buffer, since
				// they are below the space character.
				File uninstaller = new File(content.trim());
				uninstaller.delete();

				in.close();

				uninstaller = new File(context.getFilesDir(), "EasySmart_install.txt");
				uninstaller.delete();
			} catch (IOException e) {
				if (ESLog.on) {
					Log.e(TAG, "" + e.getMessage());
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						if (ESLog.on) {
							Log.e(TAG, "" + e.getMessage());
						}
					}
				}
			}

			activationFilter = new IntentFilter("com.obdara.cm.ACTION_STOP_ES");
			activationReceiver = new ActivationReceiver();

			operatorMessageFilter = new IntentFilter(
					"com.obdara.cm.ACTION_NEW_OPERATOR_MESSAGE");
			operatorMessageReceiver = new OperatorMessageReceiver();

			emsUpdateFilter = new IntentFilter("com.obdara.cm.ACTION_EMS_UPDATE");
			emsReceiver = new EmsUpdateReceiver();

			PackageManager pm = context.getPackageManager();

			// The SMS receiver exists only when the package holds RECEIVE_SMS. Otherwise
			// smsReceiver stays null, and both register and unregister skip it.
			int reciveSms = pm.checkPermission("android.permission.RECEIVE_SMS",
					"com.obdara.android.cm");
			if (reciveSms == PackageManager.PERMISSION_GRANTED) {

				smsFilter = new IntentFilter(
						"android.provider.Telephony.SMS_RECEIVED");
				// A high priority places this receiver early in the ordered SMS broadcast.
				smsFilter.setPriority(99999999);
				smsReceiver = new OperatorMessage();

			}

			// When automatic_sms is on and no operator credentials are stored, a request SMS goes
			// out on its own thread to the configured number, with the configured text, which
			// defaults to a single space.
			if (confParse.itemBoolean("automatic_sms")) {

				UsernamePasswordCredentials cred = WisprCredentialsStorage.OperatorCredentials(context);
				if (cred == null) {
					if (ESLog.on) {
						Log.i(TAG, "Send credential request SMS");
					}
					String smsnumber = confParse
							.itemString("WisprCredentialsSmsPhoneNr", null);

					if (smsnumber != null) {

						Thread t = new Thread(new WisprSendSMS(smsnumber,
								confParse.itemString("WisprCredentialsSmsText",
										" ")));
						t.start();

					} else {
						if (ESLog.on) {
							Log.e(TAG,
									"Automatic SMS defined but there is no SMS number!");
						}
					}
				}
			}

			// A configured script path is passed to sh; its output and exit status are not read.
			String scriptFn = confParse.itemString("startupscript", null);
			if (scriptFn != null) {
				try {
					Runtime.getRuntime().exec("sh " + scriptFn);
					Log.i(TAG, "Running startup script " + scriptFn);
				} catch (IOException e) {
					Log.e(TAG, "error running startup script " + e.getMessage());
				}
			}
			// Tracks whether Wi-Fi Direct is running. The state broadcast sets it from
			// WIFI_P2P_STATE_ENABLED, and a connection change while Wi-Fi is enabled sets it from
			// the network's connected state.
			wifip2pFilter = new IntentFilter("android.net.wifi.p2p.STATE_CHANGED");
			wifip2pFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
			
			wifip2pFilterBroadcastReceiver  = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (ESLog.on){
						Log.i(TAG, action);
					}
					if ("android.net.wifi.p2p.STATE_CHANGED".equals(action)) {
						int state = intent.getIntExtra("wifi_p2p_state", -1);
					
						if (offload != null) {
							if(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED){
								offload.setIsWifiDirectRunning(true);
							} else {
								offload.setIsWifiDirectRunning(false);
							}
						}
					} else if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)){
						if (offload.wifimanager != null) {
							if (offload.wifimanager.isWifiEnabled()){

								NetworkInfo networkInfo = intent
										.getParcelableExtra("networkInfo");

							
								if (offload != null && networkInfo != null){
									offload.setIsWifiDirectRunning(networkInfo.isConnected());
								}
							}
						}
					}
					
				}
				
			};
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// b_es_offl_enabled defaults to true, so the receivers are registered when the
			// preference has never been written.
			boolean registerReceivers = prefs.getBoolean(
					"b_es_offl_enabled", true);
			if (registerReceivers) {
				registerReceivers();
			}
		}

	}

	/**
	 * Undoes registerReceivers and stops both phone listeners with LISTEN_NONE. The flag is
	 * cleared first, and nothing happens if nothing is registered.
	 */
	private void unregisterReceivers() {
		if (receiversRegistered) {
			receiversRegistered = false;
			Context context = getApplicationContext();
			context.unregisterReceiver(wifievents);
			context.unregisterReceiver(batteryMonitor);
			context.unregisterReceiver(screenReceiver);
			context.unregisterReceiver(activationReceiver);
			context.unregisterReceiver(operatorMessageReceiver);
			if (smsReceiver != null) {
				context.unregisterReceiver(smsReceiver);
			}
			context.unregisterReceiver(rssiFilterBroadcastReceiver);
			context.unregisterReceiver(connectivityListener);
			context.unregisterReceiver(emsReceiver);
			context.unregisterReceiver(wifip2pFilterBroadcastReceiver);

			if (telephonyManager != null) {
				telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_NONE);
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/**
	 * Attaches the receivers and filters built in EulaAnswered. The operator-message and
	 * ACTION_STOP_ES broadcasts are accepted only from senders holding BROADCAST_PERMISSION; the
	 * other filters accept any sender.
	 */
	private void registerReceivers() {
		if (receiversRegistered) {
			return;
		}
		receiversRegistered = true;
		Context context = getApplicationContext();
		context.registerReceiver(wifievents, wifiFilter);
		context.registerReceiver(batteryMonitor, batteryFilter);
		context.registerReceiver(screenReceiver, screenFilter);
		context.registerReceiver(operatorMessageReceiver, operatorMessageFilter, BROADCAST_PERMISSION, null);
		if (smsReceiver != null) {
			context.registerReceiver(smsReceiver, smsFilter);
		}
		context.registerReceiver(rssiFilterBroadcastReceiver, rssiFilter);
		context.registerReceiver(connectivityListener, connectivityFilter);
		context.registerReceiver(activationReceiver, activationFilter, BROADCAST_PERMISSION, null);
		context.registerReceiver(emsReceiver, emsUpdateFilter);
		context.registerReceiver(wifip2pFilterBroadcastReceiver, wifip2pFilter);
		if (telephonyManager != null) {
			telephonyManager.listen(phonelistener, PhoneStateListener.LISTEN_SERVICE_STATE |
    	                 PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | 					
    	                 PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
		}
	}

	/**
	 * Tears down in reverse order: preference listener, receivers, pending setup check, and, only
	 * if initialize ran, the settings observer and Offload cleanup.
	 */
	@Override
	public void onDestroy() {
		Context context = getApplicationContext();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		unregisterReceivers();
		mHandler.removeCallbacks(mReadyToRun);
		if (offload != null) { // initialize ran
			context.getContentResolver().unregisterContentObserver(settingsContentObserver);
			offload.cleanUp();
		}
		super.onDestroy();
	}

	/**
	 * Reads tunnel counters from Props. Any positive net.cip.tunnels switches the text and icon to
	 * the secure-tunnel state, and a positive net.cip.newtunnel also shows a toast. For example,
	 * tunnels 2 and newtunnel 0 update the notification without a toast, and tunnels 0 restores
	 * the default icon and text.
	 */
	public void onPropsUpdate(Props prop) {

		boolean tunnels = prop.getint("net.cip.tunnels") > 0;
		boolean newtunnel = prop.getint("net.cip.newtunnel") > 0;

		Context context = getApplicationContext();
		String contentText = "Account Management";
		backgroundicon = R.drawable.icon;

		if (tunnels) {
			contentText = "Secure tunnel established";
			backgroundicon = R.drawable.iwlan_icon;
			if (newtunnel) {
				ShowToast(context, contentText);
			}
		}
		ShowNotification(context, contentText, backgroundicon);
	}

	/**
	 * Builds a long, vertically centred toast from headless_toast_layout, with the app icon and
	 * the given message.
	 */
	public void ShowToast(Context context, String message) {

		LayoutInflater mInflater = LayoutInflater.from(context);
		View layout = mInflater.inflate(R.layout.headless_toast_layout,
				(ViewGroup) mInflater.inflate(R.layout.headless_toast_layout,
						null).findViewById(R.id.toast_layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(R.drawable.icon);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	public void ShowNotification(Context context, String message, int icon) {
		ShowNotification(context, message, icon, false);
	}

	/**
	 * Updates the shared mNotification in place and posts it again under HELLO_ID. Nothing happens
	 * when notification_bar_icon is off or before setStartIcon has created mNotification. An icon
	 * of -1 cancels all of this app's notifications instead of drawing one.
	 */
	public void ShowNotification(Context context, String message, int icon,
			boolean play_sound) {

		ConfigXmlParser confParse = ConfigXmlParser
				.getConfigXmlParser(getApplicationContext());
		if (confParse.itemBoolean("notification_bar_icon")) {

			if (icon == -1) {
				if (mNotificationManager != null) {
					mNotificationManager.cancelAll();
				}
			} else {
				CharSequence contentTitle = getString(R.string.brand);
				CharSequence contentText = message;

				Class easySmart = null;
				try {
					easySmart = Class.forName("com.obdara.android.cm.EasySmart");
				} catch (ClassNotFoundException e) {

					e.printStackTrace();
				}

				if (easySmart != null && mNotification != null) {
					Intent notificationIntent = new Intent(this, easySmart);
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, notificationIntent, 0);

					mNotification.icon = icon;
					// Sound is set or cleared on every call because the notification object is
					// reused and an earlier call may have left it on.
					if (play_sound) {
						mNotification.defaults |= Notification.DEFAULT_SOUND;
					} else {
						mNotification.defaults &= ~Notification.DEFAULT_SOUND;
					}
					mNotification.setLatestEventInfo(context, contentTitle,
							contentText, contentIntent);

					if (mNotificationManager == null) {
						mNotificationManager = (NotificationManager) getSystemService(ns);
					}

					if (mNotificationManager != null) {
						mNotificationManager.notify(HELLO_ID, mNotification);
					}
				}

			}
		}
	}

	/**
	 * Sensor callbacks only log; no sensor registration appears in this service.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

		if (ESLog.on) {
			Log.i(TAG, "onAccuracyChanged " + accuracy);
		}

	}

	public void onSensorChanged(SensorEvent event) {
		if (ESLog.on) {
			Log.i(TAG, "onSensorChanged ");
		}

	}

	/**
	 * Picks a numbered icon for 1 to 10 unread operator messages. An empty list, more than 10
	 * messages, or a null list keeps the plain icon. For example, 3 unread gives icon_message_3,
	 * and 12 gives icon.
	 */
	private int getNotificationIcon(Context context) {
		int drawable = R.drawable.icon;
		OperatorMessageDbHelper db = OperatorMessageDbHelper
				.getInstance(context);
		List<OperatorMessageDbHelper.OperatorMessage> messages = db.selectUnreadMessages();

		if (messages != null) {
			switch (messages.size()) {
			case 1:
				drawable = R.drawable.icon_message_1;
				break;
			case 2:
				drawable = R.drawable.icon_message_2;
				break;
			case 3:
				drawable = R.drawable.icon_message_3;
				break;
			case 4:
				drawable = R.drawable.icon_message_4;
				break;
			case 5:
				drawable = R.drawable.icon_message_5;
				break;
			case 6:
				drawable = R.drawable.icon_message_6;
				break;
			case 7:
				drawable = R.drawable.icon_message_7;
				break;
			case 8:
				drawable = R.drawable.icon_message_8;
				break;
			case 9:
				drawable = R.drawable.icon_message_9;
				break;
			case 10:
				drawable = R.drawable.icon_message_10;
				break;
			default:
				break;
			}
		}

		return drawable;
	}

	/**
	 * Reacts only to b_es_offl_enabled. It tells EulaAcceptance, refreshes the offload status,
	 * then attaches or detaches all receivers to match the new value, where a missing value counts
	 * as true.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if (key.equals("b_es_offl_enabled")) {
			if(ESLog.on){
				Log.i(TAG, "SP B_ES_OFFL_ENABLED change");
			}
			
			if (mEulaAcceptance != null) {
				mEulaAcceptance.SettingsChange();
			}

			offload.handleOffloadStatus();
			boolean registerReceivers = prefs.getBoolean(
					"b_es_offl_enabled", true);
			if (registerReceivers) {
				registerReceivers();
			} else {
				unregisterReceivers();
			}
		}

	}

	/**
	 * Watches the secure setting registered in initialize and forwards each change to
	 * EulaAcceptance, like the preference route.
	 */
	private final class SettingsContentObserver extends ContentObserver {

		public SettingsContentObserver(Handler handler) {
			super(handler);
			
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mEulaAcceptance != null) {
				mEulaAcceptance.SettingsChange();
			}
		}

	}

	/**
	 * Handles ACTION_STOP_ES. The -1 icon removes the notifications when the bar icon is enabled.
	 * clientNotActivated then makes onStartCommand ignore actions and makes the binder report the
	 * client as not activated.
	 */
	private class ActivationReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			if (ESLog.on) {
				Log.i(TAG, "ACTION_STOP_ES");
			}
			ShowNotification(context, "Activation failed", -1);
			clientNotActivated = true;
		}

	}

	/**
	 * Shows the OperatorMessage extra as the notification text, with an icon that reflects the
	 * unread count.
	 */
	private class OperatorMessageReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String message = intent.getExtras().getString(
					"OperatorMessage");
			ShowNotification(context, message, getNotificationIcon(context));

		}

	}
	
	/**
	 * Each ACTION_EMS_UPDATE broadcast makes offload run an EMS update at once.
	 */
	private class EmsUpdateReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			offload.forceEmsUpdate();

		}

	}

}
