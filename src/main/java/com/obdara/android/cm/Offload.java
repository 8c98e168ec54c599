/*
 * Decides when the phone's WLAN and WiMAX radios are switched on or off, based on per-cell
 * busy-hour schedules, battery level, power, screen state and what the user has done. The current
 * CDMA or GSM cell selects busy-hour intervals from the base-station database. Inside an interval
 * it turns WiMAX on and, once the device has stayed in one cell for a while, starts a WLAN scan;
 * leaving the interval undoes what it changed. Its own toggles are told apart from the user's by
 * timestamps and the shared preference flags WlanForcedOn, WimaxForcedOn and WasWimaxOn. Work runs
 * as Runnables on one Handler plus daily or one-shot AlarmManager alarms aimed at UpdaterService;
 * handleOffloadStatus starts the periodic timers, and cleanUp unregisters the receiver the
 * constructor registers.
 */
package com.obdara.android.cm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.obdara.android.cm.browser.WebviewActivity;
import com.obdara.android.cm.cip.CipCmd;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.config.IntervalScanTimes;
import com.obdara.android.cm.config.OfficeHours;
import com.obdara.android.cm.emsc.EMSHandler;
import com.obdara.android.cm.via.VIA;
import com.obdara.android.cm.wispr.WisprDelegate;
import com.obdara.android.cm.wispr.credentials.WisprCrypto;
import com.obdara.android.cm.wispr.operatorlist.ImportOperatorList;
import com.obdara.android.cm.wispr.operatorlist.OperatorlistDb;
import com.obdara.android.datacounter.counter.DataCounter;
import com.obdara.android.datacounter.logdb.DataCounterDb;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * Class implements the main offload functionality.
 * 
 */
public class Offload implements ScreenObserver {
	/**
	 * When true, startup skips sampling whether Wi-Fi was already on, handleOffloadStatus skips
	 * the preference override of the secure setting, and saveCellLocation does nothing.
	 */
	private final static boolean isUnitTest = false;
		
	
	/**
	 * True when Wi-Fi was already on at startup while WlanForcedOn was false. While set,
	 * setWlan(false), mWifiOff and mCheckWifiConnection never power the radio down.
	 */
	boolean userEnabledWifi = false;
	private boolean isOffloadStopped = false;
	private boolean isWifiDirectRunning = false; 
	WifiManager wifimanager = null;

	/**
	 * hhmm time to which the busy-hour end has been pushed, or -1 for none.
	 * scheduleBaseStationBusyHour sets it and intoBusyHour clears it.
	 */
	private int delayedOutTime = -1; 
	private Boolean busyhourSet = false;
	private boolean wifiDialogOpen = false;
	private TelephonyManager tm = null; 
	private Context context = null;
	private PropertyListener sysprop = null;
	/**
	 * -1 means the user has not switched the radio off during the busy hour; otherwise it holds
	 * the hhmm time of that action, raised to at least resetdbh, and blocks busy-hour switching
	 * until a check after resetdbh clears it.
	 */
	private int disableBusyHourWimax = -1;
	private int disableBusyHourWlan = -1;
	private Boolean wimaxFlagBusyHourStart = false;
	/**
	 * Interval now in force, with hhmm startTime/endTime and the wimaxFlag that says whether WiMAX
	 * is wanted in it. It is replaced on each schedule lookup that finds data.
	 */
	private BtsData busyhour = null; 
	/**
	 * Result of the last WiMAX or Wi-Fi command. A false value makes the busy-hour code send the
	 * WiMAX on or off command again on its next pass.
	 */
	private boolean wimaxCmdOk = true; 
	private boolean wifiCmdOk = true;
	private WimaxManager wm = null;	
	private Handler handler = null;
	private Boolean mstationaryTimerSet = false;
	private Boolean connectionManagerDisabledWimax = false;
	private CdmaCellLocation cellLocation = null;
	private GsmCellLocation gsmCellLocation = null;
	private Activation activation;
	private BtsDbAdapter btsDbAdapter = null;
	private BsidHistory bsidHistory = null;
	/**
	 * Millisecond timestamps of our own toggles and of Wi-Fi connect and disconnect. They start at
	 * -1, so before the first event every "within 10 s" test on them is false.
	 */
	private long weTurnWimaxOff = -1;
	private long weTurnWimaxOn = -1; 
	private long wifiConnected = -1;
	private long wifiDisabled = -1;
	private long browserLaunchedTime = -1; 
	private long weTurnWifiOff = -1; 
	long weTurnWifiOn = -1;
	private Boolean lastWimaxState = false ;
	private Random random = null; 
	/**
	 * Random second, 0 to 59, used as the seconds field of the busy-hour and BSID alarms, so those
	 * alarms do not fire at second zero.
	 */
	private int alarmSecond = 0;
	private DataCounter dc;
	/**
	 * Cell key as sid, nid, baseid, lac, cid. mCellLocation fills it before a cell-triggered
	 * power-on, and mCheckWifiConnection hands it to mWifiDbHelper.update if that attempt found no
	 * connection.
	 */
	private String cellParams[]={"0","0","0","0","0"};
	private OfficeHours hours = null;
	private OfficeHours.StartEndTime time = null;
	/**
	 * wifiConnected, mWlanEnabled and mLaunchBrowser call this without a null check, so it must be
	 * set before Wi-Fi events or those timers run.
	 */
	private WisprDelegate wisprDelegate;
	private boolean screenOn = true;
	private boolean havePowerOn = false;
	private SharedPreferences prefs = null;
	private EMSHandler emsHandler = null;
	private Criteria mCriteria = null;
	private LocationManager mLocationManager = null;
	private WifiDbHelper mWifiDbHelper = null;
	private ConfigXmlParser confParse = null;
	/**
	 * hhmm time at which a user's busy-hour disable ends. resetDbh recomputes it from
	 * configuration before each check that uses it.
	 */
	private int resetdbh = 400;
	/**
	 * Trust status last applied by changeTrustedStatus. It starts false, so the first call with
	 * false changes nothing.
	 */
	private boolean trusted;
	OperatorlistDb mWdb = null; 
	ImportOperatorList mImporter = null;
	/**
	 * Debug battery simulation. A non-zero rate makes getBatteryLevel return a sweeping fake level
	 * and also sets the mCheckBattery period in milliseconds.
	 */
	private long debugBatteryRate = 0;
	private int debugBatteryLevel = 0;
	private Boolean debugBatteryDirection = true; 
	 
	public Offload(Context ctx,PropertyListener sysprop){
		// Utils.mCtx is assigned before initialisation, so helper calls made during doInitOffload
		// can already use it.
		Utils.mCtx = ctx;
		
		doInitOffload(ctx, sysprop);
	}
	
	/**
	 * @return flag indicating offloading has been stopped
	 */
	public boolean getIsOfloadStopped(){
		return isOffloadStopped;
	}
	
	/**
	 * @param isRunning telling if WiFi direct is running or not
	 */
	public void setIsWifiDirectRunning(boolean isRunning){
		if(ESLog.on) Log.i("EasySmart","isWifiDirectRunning " + isRunning);
		// When Wi-Fi Direct ends while WLAN is on because we turned it on, the 2-minute check of
		// that WLAN is restarted from zero.
		if(!isRunning && prefs.getBoolean("WlanForcedOn", false)) {
			handler.removeCallbacks(mWlanEnabled);
			handler.postDelayed(mWlanEnabled,120000);
		}
		isWifiDirectRunning = isRunning;
	}
	
	/**
	 * Sets the reference to WisprDelegate
	 * @param w The WisprDelegate
	 */
	public void setWisprDelegate(WisprDelegate w){
		wisprDelegate = w;
	}
	
	/**
	 * Returns the reference to WisprDelegate
	 * @return wisprDelegate
	 */
	public WisprDelegate getWisprDelegate(){
		return wisprDelegate;
	}

	/**
	 * Sets the reference to DataCounter
	 * @param s The DataCounter
	 */
	public void setDataCounter(DataCounter s) {
		dc = s;
	}

	/**
	 * Returns the reference to DataCounter
	 * @return dc
	 */
	public DataCounter getDataCounter() {
		return dc;
	}

	/**
	 * Sets the flag telling that the wifi dialog is open.
	 * @param b is show dialog 
	 */
	public void setWifiDialogOpen(boolean b) {
		wifiDialogOpen = b;
	}


	/**
	 * @return flag indicating that wifi dialog is opened on the screen
	 */
	public boolean getWifiDialogOpen() {
		return wifiDialogOpen;
	}
	
	/**
	 * Sets the variable that user disabled the wimax during the busyhour period.
	 * @param v value
	 */
	public void setDisableBusyHourWimax(int v) {
		disableBusyHourWimax = v;
	}
	
	/**
	 * @return value
	 */
	public int getDisableBusyHourWimax() {
		return disableBusyHourWimax;
	}
	
	/**
	 * Expires a user's WLAN busy-hour disable. Example with resetdbh 400: a disable stored as 1830
	 * becomes 400 at 0100, since now is below it, and stays; at 0401 it equals resetdbh and now is
	 * past it, so it is cleared to -1.
	 */
	private void checkDisableBusyHourWlan(){
		if (disableBusyHourWlan > 0) {
			int now = nowHourMinute();
			if(ESLog.on)Log.i("EasySmart","disableBusyHourWlan > 0 now: " + now + " disableBusyHourWlan "
				+ disableBusyHourWlan);
			if (now < disableBusyHourWlan) {
				disableBusyHourWlan = resetdbh;
				if(ESLog.on)Log.i("EasySmart","disableBusyHourWlan RESETDBH");
			}
			if (disableBusyHourWlan == resetdbh && now>resetdbh) {
				disableBusyHourWlan = -1;
				if(ESLog.on)Log.i("EasySmart","disableBusyHourWlan -1");

			} else {
				if(ESLog.on)Log.i("EasySmart","BusyHour wlan disabled by user action : " + disableBusyHourWlan );
			}
		}
	}
	
	/**
	 * cleanup the object
	 */
	void cleanUp() {
		// Must pair with the registerReceiver in doInitOffload on the application context. Calling
		// it twice, or without that registration, makes unregisterReceiver throw.
		context.getApplicationContext().unregisterReceiver(mWifiConnection);
	}

	/**
	 * Prepare to enter busyhour 
	 */
	public void intoBusyHour() {
		if(ESLog.on)Log.i("EasySmart", "Entering BusyHour check: busyhour is " + busyhourSet);
		delayedOutTime = -1; // By default, do not delay busy hour out time
		SharedPreferences.Editor editor = prefs.edit();
		// resetdbh is refreshed first so that the disable checks below compare against the current
		// reset time.
		resetDbh();
		// Same expiry rule as checkDisableBusyHourWlan, applied to the WiMAX disable value.
		if (disableBusyHourWimax > 0) {

			int now = nowHourMinute();
			if(ESLog.on)Log.i("EasySmart", "disablebusyhour > 0 now: " + now + " disablebusyhour "
				+ disableBusyHourWimax);
			if (now < disableBusyHourWimax) {
				disableBusyHourWimax = resetdbh;
				if(ESLog.on)Log.i("EasySmart","disablebusyhour RESETDBH");
			}
			if (disableBusyHourWimax == resetdbh &&
					now>resetdbh ) {

				
				disableBusyHourWimax = -1;

				if(ESLog.on)Log.i("EasySmart", "disablebusyhour -1");

			} else {
				if(ESLog.on)Log.i("EasySmart", "BusyHour disabled by user action : " + disableBusyHourWimax );
			}

		}

		checkDisableBusyHourWlan();


		boolean isLowBattery = false;
		// minbattery defaults to 25; below it the whole busy-hour entry is skipped and busyhourSet
		// stays unchanged.
		if (getBatteryLevel() < ConfigXmlParser.getConfigXmlParser(context).itemInt("minbattery", 25)){
			isLowBattery = true;
		}

		if (isLowBattery) {
			if(ESLog.on)Log.i("EasySmart", "BusyHour condition met, but not enabling WiMAX. Battery level too low.");
		}else{
			ConnectivityManager conManager =(ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			// With Wi-Fi already connected nothing is switched, the stationary timer is not armed
			// and busyhourSet is left as it was.
			if (networkInfo.isConnected()){
				if(ESLog.on)Log.i("EasySmart", "BusyHour condition met, but WIFI is already connected.");				
			}else{
				// Repeat call inside a busy hour. WiMAX is switched on again if it went off; if
				// the wimaxFlag is the same as when the busy hour began, only a failed command is
				// retried and the method returns without touching timers or preferences.
				if (busyhourSet){				
					// Only enable if not low battery
					if(ESLog.on)Log.i("EasySmart", "BusyHour already set");
					if (! wimaxActive()
							&& ! isLowBattery) {
						if(ESLog.on)Log.i("EasySmart", "Battery charged. Enable WiMax.");
						wimaxCmdOk=setWimax(true);
					}
					if (wimaxFlagBusyHourStart == busyhour.wimaxFlag) {
						if (!wimaxCmdOk ) {
							if(ESLog.on)Log.i("EasySmart", " redo the wimax on command");
							wimaxCmdOk=setWimax(true);
						}
						return;
					}
					// Allways enter here if wimax flag changes
					if(ESLog.on)Log.i("EasySmart", " wimaxFlagBusyHourStart " + wimaxFlagBusyHourStart + " busyHours.wimaxFlag " + busyhour.wimaxFlag);
				}
				// Pending mWimaxOff is cancelled first. WasWimaxOn is true only when WiMAX was
				// already on and not forced by us, so outofBusyHour will leave it on.
				if (busyhour.wimaxFlag && disableBusyHourWimax == -1) {
					handler.removeCallbacks(mWimaxOff);	
					if(ESLog.on)Log.i("EasySmart", " base station wimax flag on ");
					// Enable wimax!!
					if(ESLog.on)Log.i("EasySmart", "SP_WIMAX_FORCED_ON " + prefs.getBoolean("WimaxForcedOn",false));
					if (wimaxActive() && wimaxCmdOk && !prefs.getBoolean("WimaxForcedOn",false)){
						if(ESLog.on)Log.i("EasySmart", " WAS_WIMAX_ON to true");
						editor.putBoolean("WasWimaxOn",true);
					}else{
						editor.putBoolean("WasWimaxOn",false);
						wimaxCmdOk=setWimax(true);
					}

				}else{
					// The interval does not want WiMAX, but an earlier interval made us force it
					// on. It is switched off after 2 minutes by mWimaxOff, unless a later call
					// cancels that.
					if (wimaxActive() && ! prefs.getBoolean("WasWimaxOn",false)
							&& prefs.getBoolean("WimaxForcedOn",false)) {
						if(wimaxCmdOk){
							if(ESLog.on)Log.i("EasySmart", " starting 2 minutes timer to turn Wimax off during busyhour");
							handler.removeCallbacks(mWimaxOff);
							handler.postDelayed(mWimaxOff,2*60*1000);
						}
					}
				}
				//mark to turn off.
				busyhourSet = true;

				// The stationary timer is armed only once per busy hour; checkBusyHour restarts it
				// when the cell changes. busyhour_stationary_time is in minutes: the default 5
				// gives 5*60*1000 = 300000 ms, and 0 or less disables it.
				if (!mstationaryTimerSet){

					int stationaryTime =  ConfigXmlParser.getConfigXmlParser(context).itemInt("busyhour_stationary_time",5);
					if (stationaryTime>0)
					{
						handler.postDelayed(mStationary, stationaryTime*60*1000);
						mstationaryTimerSet = true;
						if(ESLog.on)Log.i("EasySmart", " mStationary set for " + stationaryTime + " minutes timer");
					}
				}else{

					if(ESLog.on)Log.i("EasySmart", " mStationary already set ");

				}
				if(ESLog.on)Log.i("EasySmart", " busyhourSet to true ");
				// The WasWimaxOn value written above only reaches storage with this commit.
				editor.commit();
				// Remembered so the next call can tell whether the interval's wimaxFlag has
				// changed.
				wimaxFlagBusyHourStart = busyhour.wimaxFlag;
			}
		}
	}	

	/**
	 * Prepare to exit busyhour 
	 */
	public void outofBusyHour() {
		// cancel busyhourSet
		if(ESLog.on)Log.i("EasySmart", "Going out off busy hour busyhourSet " + busyhourSet);
		
		// Leaves the busy hour. WiMAX is switched off only if it was not on before the busy hour
		// and the connection manager has not already dropped it; the busy-hour state and the
		// stationary timer are then cleared.
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.getBoolean("WasWimaxOn", false)) {
			if(ESLog.on)Log.i("EasySmart", "Wimax was on at the start of busyhour. Not disabling.");
		} else {
			// Not in a busy hour: an off command is sent only if the last command failed or
			// WimaxForcedOn is still set. The early returns skip clearing the stationary timer.
			if (!busyhourSet) {
				if(ESLog.on)Log.i("EasySmart", "BusyHour not set. How to get out of it?");
				if (wimaxCmdOk && !prefs.getBoolean("WimaxForcedOn", false)) {
					return;
				}
				wimaxCmdOk=setWimax(false);
				return;
			}
			// When WiMAX was dropped within 10 s of a Wi-Fi connect (see wimaxStateChange), no off
			// command is needed.
			if (!connectionManagerDisabledWimax) {
				wimaxCmdOk=setWimax(false);
			}
		}


		// Reached also when WasWimaxOn is true, so busyhourSet is cleared even though WiMAX stays
		// on.
		busyhourSet =false;
		if(ESLog.on)Log.i("EasySmart", "busyhourSet to false, busyhour.wimaxFlag " + busyhour.wimaxFlag);
		editor.commit();
		handler.removeCallbacks(mStationary);
		mstationaryTimerSet = false;

	}

	/**
	 * Check the busy hour status 
	 */
	void checkBusyHour() {
		// Reads the current cell, restarts the stationary timer when the cell differs from the
		// recent history, looks up that cell's busy-hour intervals and hands them to
		// scheduleBaseStationBusyHour.
		if(isOffloadStopped) return;
		btsDbAdapter = new BtsDbAdapter(context);
		btsDbAdapter.createDatabase();
		BtsData[] bhData = null;
		// CDMA cells are keyed by base id, system id and network id. A null location keeps the
		// zero keys and skips the history check.
		if (tm.getCellLocation() instanceof CdmaCellLocation) {	
			try {
				cellLocation = (CdmaCellLocation) tm.getCellLocation();
			} catch (Exception e) {
				if(ESLog.on)Log.i("EasySmart"," celllocation not updated");
			}

			int baseid = 0;
			int sid = 0;
			int nid = 0;
			if (cellLocation != null) {
				baseid = cellLocation.getBaseStationId();
				sid = cellLocation.getSystemId();
				nid = cellLocation.getNetworkId();
				if(ESLog.on)Log.i("EasySmart","baseid=" + baseid + " sid=" + sid + " nid=" + nid);
				// A cell not seen as stationary cancels and re-arms the stationary timer, so the
				// WLAN scan only happens after the device has stayed put for the full
				// busy_hour_stationary_time.
				if (!bsidHistory.stationary(baseid, sid, nid)) {
					handler.removeCallbacks(mStationary);
					mstationaryTimerSet = false;
					int stationaryTime =  ConfigXmlParser.getConfigXmlParser(context).itemInt("busyhour_stationary_time",5);
					if (stationaryTime>0)
					{
						handler.postDelayed(mStationary, stationaryTime*60*1000);
						if(ESLog.on)Log.i("EasySmart", " mStationary set for " + stationaryTime + " minutes timer");
						mstationaryTimerSet = true;
					}
					if(ESLog.on)Log.i("EasySmart","cellLocation changed" );
				} 

			}
			bhData = btsDbAdapter.getBusyHours(baseid, sid, nid);
		} else if (tm.getCellLocation() instanceof GsmCellLocation) {	
			try {
				gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
			} catch (Exception e) {
				if(ESLog.on)Log.i("EasySmart"," celllocation not updated");
			}

			int lac = 0;
			int cid = 0;
			if (gsmCellLocation != null) {
				lac = gsmCellLocation.getLac();
				cid = gsmCellLocation.getCid();
				if(ESLog.on)Log.i("EasySmart","lac=" + lac + " cid=" + cid);
			}
			// For GSM the history check runs even when the location is null, using lac and cid 0.
			if (!bsidHistory.stationary(lac, cid)) {
				handler.removeCallbacks(mStationary);
				mstationaryTimerSet = false;
				int stationaryTime =  ConfigXmlParser.getConfigXmlParser(context).itemInt("busyhour_stationary_time",5);
				if (stationaryTime>0)
				{
					handler.postDelayed(mStationary, stationaryTime*60*1000);
					if(ESLog.on)Log.i("EasySmart", " mStationary set for " + stationaryTime + " minutes timer");
					mstationaryTimerSet = true;
				}
				if(ESLog.on)Log.i("EasySmart","cellLocation changed" );
			} 

			bhData = btsDbAdapter.getBusyHours(lac, cid);

		} else { if(ESLog.on)Log.e("EasySmart","Unknown celllocation type");}

		// bhData stays null for an unknown cell location type; scheduleBaseStationBusyHour then
		// changes nothing.
		scheduleBaseStationBusyHour(bhData);
	}

	/**
	 * set wimax on or off
	 * @param enable
	 * @return true if successful
	 */
	public boolean setWimax(boolean enable){
		// Returns false when no WimaxManager can be created or the reflective call fails. On
		// success WimaxForcedOn is stored and the matching timestamp lets wimaxStateChange ignore
		// this change for the next 10 s.
		if(ESLog.on)Log.i("EasySmart","setWimax : " + enable);
		boolean ret = false;
		wm = getWimaxManager();
		if (wm != null) {
			if(ESLog.on)Log.i("EasySmart"," got wimax instance!");
			// The request is logged as an ESTOGGLE entry on the wimax0 interface in the data
			// counter database before the command is sent, so failed attempts are logged as well.
			DataCounterDb db = new DataCounterDb(context);
			db.open("wimax0");
			db.createEntry("ESTOGGLE", "set:"+enable);
			db.close();
			ret = activateWimax(enable);
			if(ret){
				// Update SharedPreference
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("WimaxForcedOn",enable);
				editor.commit();
				if(ESLog.on)Log.i("EasySmart"," SP_WIMAX_FORCED_ON to " + enable);
				if (enable) {
					weTurnWimaxOn = System.currentTimeMillis();
				} else {
					weTurnWimaxOff = System.currentTimeMillis();
				}

			}else{
				if(ESLog.on)Log.i("EasySmart"," ActivateWimax failed");
			}
		}
		return ret;
	}
	
	/**
	 * Launch browser if internet is not reachable over the wlan connection.
	 */
	void openBrowser(){	
		// Debounced: each call cancels the pending launch and restarts the 2-second delay, so a
		// burst of calls leads to one mLaunchBrowser run.
		handler.removeCallbacks(mLaunchBrowser);
		handler.postDelayed(mLaunchBrowser,2*1000);
	}

	/**
	 * Set wifi on or off
	 * @param enable
	 */
	public void setWlan(Boolean enable) {

		// Cancels any pending on or off, so the last call wins. Switching on needs the battery at
		// or above wifi_min_battery (default 10); switching off is skipped when the user had Wi-Fi
		// on at startup. The command itself runs 10 ms later in mWifiOn or mWifiOff.
		if(ESLog.on)Log.i("EasySmart", " setWlan " + enable + " " + userEnabledWifi );

		handler.removeCallbacks(mWifiOff);
		handler.removeCallbacks(mWifiOn);
		
		int minBattery = ConfigXmlParser.getConfigXmlParser(context).itemInt("wifi_min_battery", 10);
		if (wifimanager != null && ((enable && getBatteryLevel() >= minBattery) ||
				(!enable && !userEnabledWifi))){
			if(enable){
				handler.postDelayed(mWifiOn,10);
			}else{
				handler.postDelayed(mWifiOff,10);
			}
		}
	}

	/**
	 * Called when WiFi is disabled
	 */
	void wifiDisabled() {
		// Falls back to the default WLAN policy and clears WlanForcedOn, since the radio is now
		// off.
		changeTrustedStatus(false);
		
		boolean wlanForcedOn = prefs.getBoolean("WlanForcedOn", false);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("WlanForcedOn", false);
		edit.commit();
		resetDbh();
		// During a busy hour, a power-off of a WLAN we had forced on counts as the user's, unless
		// we turned it off in the last 20 s. Example with resetdbh 400: a user off at 0130 stores
		// 130, which is raised to 400.
		if (busyhourSet && wlanForcedOn) {
			// User disabled the wlan during the busy hour
			if (disableBusyHourWlan == -1 &&
					System.currentTimeMillis() - weTurnWifiOff> 20*1000) {
				// Not our own power off within the last 20 seconds
				disableBusyHourWlan = nowHourMinute();
				if(ESLog.on)Log.i("EasySmart", "User disabled busy hour wlan");
			}
			if (disableBusyHourWlan<resetdbh){
				disableBusyHourWlan = resetdbh;
				if(ESLog.on)Log.i("EasySmart", "disableBusyHourWlan= RESETDBH");
			} 
		} 

		// Arms the alarm for the next periodic power-on, then runs the VIA handoff check with the
		// fixed value -9999 instead of a measured RSSI.
		startPeriodicWlanPowerOn();
		VIA.viaCheckHandoff(-9999);
	}

	
	/**
	 * Runs on the handler after the connected broadcast. It stamps the time, reports the SSID to
	 * the WISPr delegate, decides whether the WLAN is trusted, saves the cell location and clears
	 * the pending-network markers.
	 */
	private void wifiConnected() {
		wifiConnected = System.currentTimeMillis();
		if (wifimanager != null) {
			WifiInfo wifiInfo = wifimanager.getConnectionInfo();
			if (wifiInfo!=null && wifiInfo.getSSID() != null) {
				// The platform returns the SSID in double quotes; the regex strips one surrounding
				// pair, so "\"Cafe\"" becomes Cafe.
				String ssid = wifiInfo.getSSID().replaceAll("^\"(.*)\"$", "$1");
				wisprDelegate.newSsidDetected(ssid, mWdb);

				// Trusted if the current configuration allows a key management type named in
				// ipsec_trusted_wifi_auth_methods (IEEE8021X, WPA_EAP or WPA_PSK). Failing that,
				// the operator database's trusted flag for the SSID decides.
				List<String> authTrusted = confParse.itemListString("ipsec_trusted_wifi_auth_methods");
				boolean newTrusted = false;
				
		        if(authTrusted != null){
		        	List<WifiConfiguration> conf = wifimanager.getConfiguredNetworks();
					for(WifiConfiguration wc: conf){
						// Only interested in current ssid
						if(wc.status == WifiConfiguration.Status.CURRENT){
							BitSet keymgmt = wc.allowedKeyManagement;
							if(keymgmt.get(WifiConfiguration.KeyMgmt.IEEE8021X) &&
									authTrusted.contains("IEEE8021X")){
								newTrusted = true;
								
							}
							else if(keymgmt.get(WifiConfiguration.KeyMgmt.WPA_EAP) &&
									authTrusted.contains("WPA_EAP")){
								newTrusted = true;

							} else if(keymgmt.get(WifiConfiguration.KeyMgmt.WPA_PSK) &&
									authTrusted.contains("WPA_PSK")){
								newTrusted = true;
							}
						}
					}
		        }
		        if(!newTrusted){
					newTrusted = mWdb.getTrusted(ssid);
		        }
		        if(ESLog.on)Log.i("EasySmart", "SSID detected to be trusted. " +
		        		"Switching to trusted WLAN configuration.");
		        changeTrustedStatus(newTrusted);
				saveCellLocation(context, wifiInfo.getMacAddress());
			}
		}
		// Clearing WifiNetworkId and WifiSSID tells wifiDisconnected that the network added by the
		// dialog did connect, so it is not reported or removed as a failure.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("WifiNetworkId",-1);
		editor.putString("WifiSSID","");
		editor.commit();
	}

	/**
	 * Handles the disconnected broadcast: drops trust, re-arms the WLAN check if we forced WLAN
	 * on, re-evaluates the busy hour, reports and removes a network that never connected, and
	 * powers down a forced WLAN outside busy hours.
	 */
	private void wifiDisconnected() {
		changeTrustedStatus(false);
		
        if (wifimanager == null)
        	wifimanager =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        if(wisprDelegate!=null){
	        wisprDelegate.setWisprStateWifiDisconnectedDisabling();
        }
        
		// Gives the WLAN we forced on 20 s to reconnect before mWlanEnabled decides to power it
		// down or disable the network.
		if(prefs.getBoolean("WlanForcedOn",false)){
			if(ESLog.on)Log.i("EasySmart","ACTION_WIFI_DISCONNECTED start 20 seconds wlan shutdown countdown");
			handler.removeCallbacks(mWlanEnabled);			
			handler.postDelayed(mWlanEnabled,20*1000);
		}
		wifiDisabled = System.currentTimeMillis();
		checkBusyHour();
		// WifiWasConnectedWhenAddNetwork is one-shot: it is removed on every disconnect, and the
		// removal is committed at the end of the method.
		int previousNetworkId = prefs.getInt("WifiWasConnectedWhenAddNetwork",-1);
		if (ESLog.on) Log.i("EasySmart", "previousNetworkId="+previousNetworkId);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("WifiWasConnectedWhenAddNetwork");
		int networkId = prefs.getInt("WifiNetworkId",-1);
		String ssid = prefs.getString("WifiSSID","");
		// A network added by the dialog (WifiNetworkId >= 0) that was not replacing a live
		// connection counts as failed. Example: WifiNetworkId 7 and previous -1 give a toast, a
		// notification and a cancel broadcast, and network 7 is removed and the configuration
		// saved.
		if (networkId>=0&&previousNetworkId==-1)
		{
			if (ssid.length()==0)
				ssid = context.getString(R.string.wifi_default_ssid);
			String message = context.getString(R.string.wifi_connect_failed_1)+" "+ssid+context.getString(R.string.wifi_connect_failed_2);
			showToast(message);
			showNotification(message,R.drawable.icon_message);
			context.sendBroadcast(new Intent("com.obdara.cm.ACTION_WIFI_CONNECTING_CANCEL"));

			editor.putInt("WifiNetworkId",-1);
			editor.putString("WifiSSID","");
			editor.commit();
				        
			if(wifimanager!=null)
		    {
		    	boolean success;
		    	success = wifimanager.removeNetwork(networkId);
		    	if(ESLog.on)Log.i("EasySmart"," remove networkid =" + networkId + " success="+success);
		    	if(success){
		    		success=wifimanager.saveConfiguration();
			    	if(ESLog.on)Log.i("EasySmart"," save configuration success="+success);
		    	}
		    }
		}

		// With busy-hour WiMAX enabled in config, a WLAN we forced on is switched off after
		// disconnecting outside a busy hour.
		if (ConfigXmlParser.getConfigXmlParser(context).itemBoolean("enable_busyhour_wimax") && !busyhourSet
				&& canControlWiFi() && prefs.getBoolean("WlanForcedOn",false)) {
			setWlan(false);
		}
		
		editor.commit();
		
	}



	/**
	 * Check if wimax state has changed
	 */
	void wimaxStateChange() {

		// Acts only when WiMAX's state differs from the last seen one, and works out who caused
		// the change from the 10-second windows around our own toggles and Wi-Fi events.
		Boolean wimaxActive = wimaxActive();
		resetDbh();
		if (lastWimaxState == wimaxActive) {
			if(ESLog.on)Log.i("EasySmart", " wimax state has not changed");
		} else {
			// WiMAX coming back during a busy hour cancels any user disable, so busy-hour
			// switching resumes.
			if (!lastWimaxState && wimaxActive && busyhourSet) {
				//If wimax restored it makes no sense to enable disable busyhour
				disableBusyHourWimax = -1;
			}
			lastWimaxState = wimaxActive;
			long  currentTime = System.currentTimeMillis();
			// WiMAX dropping within 10 s of a Wi-Fi connect is taken to be the connection
			// manager's handoff, not a user action.
			if (! wimaxActive
					&& currentTime -wifiConnected< 10*1000) {
				//Connection manager disabled the wimax
				if(ESLog.on)Log.i("EasySmart", " connection manager disabled the wimax");
				connectionManagerDisabledWimax = true;
			} else if ( (! wimaxActive)
					&& currentTime -weTurnWimaxOff > 10*1000 &&
					currentTime -weTurnWimaxOn > 10*1000 &&
					busyhourSet && prefs.getBoolean("WimaxForcedOn",false)
					&& disableBusyHourWimax == -1 
					) {
				// User disabled the wimax during the busy hour
				if(ESLog.on)Log.i("EasySmart", " User disabled the wimax during busy hour ");
				disableBusyHourWimax = nowHourMinute();
				if (disableBusyHourWimax<resetdbh){
					disableBusyHourWimax = resetdbh;
					if(ESLog.on)Log.i("EasySmart", "disableBusyHourWimax= RESETDBH");

				}  
			}
			
			if(ESLog.on)Log.i("EasySmart", " currentTime - wifiDisabled = " + (currentTime -wifiDisabled));
			if(ESLog.on)Log.i("EasySmart", " currentTime - weTurnWimaxOn = " + (currentTime -weTurnWimaxOn));

			// WiMAX coming back within 10 s of a Wi-Fi drop, not by our command, is treated as the
			// connection manager's doing. Outside a busy hour, a WiMAX we had forced on is
			// switched off again.
			if (wimaxActive
					&& currentTime -wifiDisabled < 10*1000 &&
					currentTime -weTurnWimaxOn > 10*1000) {
				//Connection manager turned Wimax back on 
				if(ESLog.on)Log.i("EasySmart", "Connection manager turned wimax back on busyhourSet "+ busyhourSet + " SP_WIMAX_FORCED_ON " +  prefs.getBoolean("WimaxForcedOn",false)) ;
				if (!busyhourSet && prefs.getBoolean("WimaxForcedOn",false)) {
					if(ESLog.on)Log.i("EasySmart","No longer busyhour, disable wimax because we turn it on");
					setWimax(false);				
				}

			}

			if (wimaxActive) {
				connectionManagerDisabledWimax = false;
			}
		}

	}

	/**
	 * Called when power is connected
	 */
	void powerConnected() {
		// A WLAN scan on AC power needs wifi_on_when_ac and airplane mode off. The EMS solicit is
		// on by default through ac_power_ems_solicit.
		boolean isAirplaneModeOn =
				Settings.System.getInt(context.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		havePowerOn = true;
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		if(ESLog.on) Log.d("EasySmart", "Power WiFi on? " + confParse.itemBoolean("wifi_on_when_ac"));

		if (confParse.itemBoolean("wifi_on_when_ac") && ! isAirplaneModeOn) {
			doWlanScan();
		}

		// Send EMS solicit when ac power is connected, if enabled in config.
		if(confParse.itemBoolean("ac_power_ems_solicit", true)){
			forceEmsUpdate();
		}
		
	}

	/**
	 * Start EMS update.
	 */
	protected void forceEmsUpdate() {
		// Debounced to 1 s; mEmsUpdate then reschedules itself using the configured interval.
		handler.removeCallbacks(mEmsUpdate);
		handler.postDelayed(mEmsUpdate,1000);

	}
	
	/**
	 * Called when power is disconnected
	 */
	void powerDisconnected(){		
		// Clears the flag that shortens the periodic power-on interval, and checks a forced WLAN
		// after 5 s, since without power mWlanEnabled powers an unconnected WLAN down.
		havePowerOn = false;
		if (prefs.getBoolean("WlanForcedOn", false)) {
			handler.removeCallbacks(mWlanEnabled);
			handler.postDelayed(mWlanEnabled,1000*5);
		}
	}

	/**
	 * Called when screen goes on
	 */
	@Override
	public void ScreenOn(){
		// With screen_on_wifi set, a scan runs when Wi-Fi is off or not associated, which may also
		// switch it on through doWlanScan.
		boolean wlanOn = ConfigXmlParser.getConfigXmlParser(context).itemBoolean("screen_on_wifi");

		if(ESLog.on)Log.i("EasySmart", "ACTION_SCREEN_ON " + wlanOn);
		screenOn = true;
		if(wlanOn){
			if (wifimanager == null) {
				wifimanager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			}
			WifiInfo info = wifimanager.getConnectionInfo();
			if(!wifimanager.isWifiEnabled() ||
					(info!=null && info.getNetworkId() == -1)){
				if(ESLog.on)Log.i("EasySmart","no wifi connection, start scan");
				doWlanScan();
			}
		}
		// Re-enables the network that mWlanEnabled disabled for lacking HTTP access; -1 means none
		// is pending.
		int disabledNetworkId = prefs.getInt("DisabledNetwork", -1);
		if(disabledNetworkId != -1){
			prefs.edit().putInt("DisabledNetwork", -1).commit();
			wifimanager.enableNetwork(disabledNetworkId, false);
		}
		// Refreshes the cell location straight away rather than waiting for the next scheduled
		// run.
		handler.post(mCellLocation);
	}

	/**
	 * Called when screen goes off
	 */
	@Override
	public void ScreenOff(){
		// screenOn gates mLaunchTask, which shows the dialog only while on, and mWlanPowerOn,
		// which scans only while off.
		screenOn = false;

	}

	
	/**
	 * Each scan result lets the operator importer check the database, then queues the SSID dialog
	 * check 5 s later when the wifidialog option is on and no dialog is open.
	 */
	void wifiScanResultsAvailable() {
		mImporter.checkDbForSsidScan();
		
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		// Show the dialog with 5 seconds delay if enabled
		if (! wifiDialogOpen && confParse.itemBoolean("wifidialog")) {
			handler.postDelayed(mLaunchTask,5000);
		}
	}

	/**
	 * Called when user gave power on command to Wlan via GUI
	 */
	void wlanPowerOn() {
		
		// Debounced 1-second scan trigger; the periodic power-on alarm is re-armed as well.
		handler.removeCallbacks(mWlanPowerOn);
		handler.postDelayed(mWlanPowerOn,1000);
		startPeriodicWlanPowerOn();
	}
	
	/**
	 * Launch bsid refresh 
	 */
	void bsidRefresh() {
		handler.removeCallbacks(mCellLocation);
		handler.postDelayed(mCellLocation,1000);
		
	}
	/**
	 * Handles roaming out event
	 */
	void rssiChanged() {
		
		// Roam-out rule: when the operator database gives a roamout RSSI for the connected SSID
		// and the signal falls below it, the network configuration is removed and saved. Example:
		// roamout "-85" and RSSI -90 remove it. A non-numeric value is logged and ignored.
		if(wifimanager != null) {
			WifiInfo wifii = wifimanager.getConnectionInfo();
			if((wifii == null) ||(wifii.getNetworkId() == -1)){
				return;
			} else {
				int rssi = wifii.getRssi();
				VIA.viaCheckHandoff(rssi);
				
				
				String ssid = wifii.getSSID();
				if(ssid != null){
					Cursor c = mWdb.fetchSsid(ssid.replaceAll("^\"(.*)\"$", "$1"));
					if (c.moveToFirst()) {
						String roamOutStr = c.getString(c.getColumnIndex("roamout"));
						
						try{
							int roamOut = Integer.parseInt(roamOutStr);
							if(rssi < roamOut){
								boolean success;
								success = wifimanager.removeNetwork(wifii.getNetworkId());
								if(ESLog.on)Log.i("EasySmart"," remove networkid =" + wifii.getNetworkId() + " success="+success);
								if(success){
									success=wifimanager.saveConfiguration();
									if(ESLog.on)Log.i("EasySmart"," save configuration success="+success);
								}
							}
						} catch(RuntimeException re){
							if(ESLog.on)Log.w("EasySmart", "Error parsing roam_out value: " + roamOutStr);
						}
					}
					c.close();
				}
			}
		}
	}
	
	/**
	 * Saves the cell location with the current WLAN when associated; otherwise it queues a
	 * cell-location run after 1 s.
	 */
	void trackDeviceLocation() {
		if (wifimanager != null && wifimanager.isWifiEnabled()
				&&
				wifimanager.getConnectionInfo()!=null && wifimanager.getConnectionInfo().getNetworkId()!= -1) {
			saveCellLocation(context, wifimanager.getConnectionInfo().getMacAddress());
		} else {
			handler.removeCallbacks(mCellLocation);
			handler.postDelayed(mCellLocation,1000);
		}
	}
	
	/**
	 * Re-applies configuration: the EMS timer is re-armed with the full interval (default 24 h =
	 * 86400000 ms, none if 0 or less), statistics collection starts or stops, and the
	 * cell-location loop restarts.
	 */
	void reloadConfig() {
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		
		int emsUpdateInterval = confParse.itemInt("ems_update_interval_h", 24);
		
		handler.removeCallbacks(mEmsUpdate);
		if(emsUpdateInterval > 0){
			handler.postDelayed(mEmsUpdate, emsUpdateInterval*60*60*1000);
		}
		
        if (dc != null) {
        	if(confParse.itemBoolean("statistics")){
        		dc.startReceiving();
        	} else {
        		dc.stopReceiving();
        	}
        }

		handler.removeCallbacks(mCellLocation);
		handler.postDelayed(mCellLocation,1000);
	}

	/**
	 * Check if Wimax is active
	 * @return true if active
	 */
	public boolean wimaxActive(){
		// Uses the reflective WiMAX manager when one can be made; otherwise WiMAX counts as active
		// only when it is the active network type.
		Boolean ret = false;
		if(wm == null){
			wm = getWimaxManager();
		}
		if(wm != null){
			ret = isWimaxEnabled();
			if(ESLog.on)Log.i("EasySmart", " wimax status isWimaxEnabled " + ret);
		}else{
			ConnectivityManager conMan =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conMan != null){
				NetworkInfo ni = conMan.getActiveNetworkInfo();
				if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIMAX){
					ret = true;
					if(ESLog.on)Log.i("EasySmart", " wimax status getActiveNetworkInfo " + ret);
				}
			}
		}
		return ret;
	}


	
	/**
	 * Switches WLAN on unless a user's busy-hour disable is still in force. A refused call is
	 * retried every 2 s; success stores WlanForcedOn, logs the toggle on eth0 and stamps
	 * weTurnWifiOn.
	 */
	private final Runnable mWifiOn = new Runnable() {
		public void run() {
		if(isOffloadStopped) return;
			if(ESLog.on)Log.i("EasySmart","mWifiOn...");
			checkDisableBusyHourWlan();

			if (disableBusyHourWlan == -1) {
				wifiCmdOk = wifimanager.setWifiEnabled(true);
				if(ESLog.on)Log.w("EasySmart","mWifiOn. CmdOk = " + wifiCmdOk);

				if (!wifiCmdOk) {
					// Failure -> try again
					handler.postDelayed(mWifiOn, 2000);
				}else {
				
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("WlanForcedOn", true);
					editor.commit();
					if(ESLog.on)Log.i("EasySmart"," SP_WLAN_FORCED_ON to true");

					DataCounterDb db = new DataCounterDb(context);
					db.open("eth0");
					db.createEntry("ESTOGGLE", "set:true"); 
					db.close();
					weTurnWifiOn = System.currentTimeMillis();
				}
			}			
		}
	};
	
	/**
	 * A refused off command is retried every 2 s. Success clears WlanForcedOn and stamps
	 * weTurnWifiOff, which wifiDisabled uses to ignore our own power-off for 20 s.
	 */
	private final Runnable mWifiOff = new Runnable() {
		public void run() {
		if(isOffloadStopped || userEnabledWifi) return;
			wifiCmdOk = wifimanager.setWifiEnabled(false);
			if(ESLog.on)Log.w("EasySmart","mWifiOff. CmdOk = " + wifiCmdOk);

			if (!wifiCmdOk) {
				// Failure -> try again
				handler.postDelayed(mWifiOff, 2000);
			}else{
				//success
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("WlanForcedOn",false );
				editor.commit();		
				if(ESLog.on)Log.i("EasySmart"," SP_WLAN_FORCED_ON to false");

				DataCounterDb db = new DataCounterDb(context);
				db.open("eth0");
				db.createEntry("ESTOGGLE", "set:false");
				db.close();
				weTurnWifiOff = System.currentTimeMillis();
			}
		}
	};
	
	/**
	 * Checks the state of the wlan EasySmart has enabled.
	 * Waits while the wifi dialog is open. Without power and connection
	 * the wlan is powered down; a connection without http access is
	 * disabled until the screen goes on.
	 */
	private final Runnable mWlanEnabled = new Runnable() {
		// The three cases are tried in order, so an open dialog postpones both the power-down and
		// the network disable.
		public void run() {
			if (wifimanager == null) {
				wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			}
			WifiInfo info = wifimanager.getConnectionInfo();
			SharedPreferences.Editor editor = prefs.edit();
			if (wifiDialogOpen) {
				handler.postDelayed(mWlanEnabled, 20*1000);
				if(ESLog.on)Log.i("EasySmart", "mWlanEnabled user has not decided yet, wait again");
			}else if(!havePowerOn &&
					info != null &&
					info.getNetworkId() == -1){
				if(canControlWiFi()){
					setWlan(false);
					if(ESLog.on)Log.i("EasySmart", "mWlanEnabled no connection power down the wifi");
				}

			}else if (! wisprDelegate.isHttpConnectionAvailable()
					&& info != null
					&& info.getNetworkId() != -1 &&
					prefs.getInt("DisabledNetwork", -1) == -1) {
				// Only one network is parked at a time: the DisabledNetwork check above prevents
				// another until ScreenOn re-enables this one.
				editor.putInt("DisabledNetwork", info.getNetworkId());
				editor.commit();
				wifimanager.disableNetwork(info.getNetworkId());
			}
		}
	};
	
	/**
	 * Shows the SSID dialog only with the screen on, no dialog open, no association and at least
	 * one network left after filtering.
	 */
	private final Runnable mLaunchTask = new Runnable() {
		public void run() {
			if(isOffloadStopped) return;

			if(wifiDialogOpen ||
					screenOn == false ||
					isOffloadStopped ){
				// Skip showing SSID dialog
			} else {
				if (wifimanager == null) {
					wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				}

				WifiInfo info = wifimanager.getConnectionInfo();
				if (info.getNetworkId() == -1) {
					// We do not have connection
					List<ScanResult> scanResult = wifimanager.getScanResults();
					if (scanResult == null) {
						// Scan failed
						return;
					}

					// Show dialog without delay
					List<ScanResult> newscanResult = WifiListDialog.ssidFilter(scanResult,context,true,havePowerOn);

					if (newscanResult != null) {
						int wifiCount = newscanResult.size();
						WifiDialogDelay delay = new WifiDialogDelay(context);
						String openNetworkNotificationEnabled =
								Settings.Secure.getString(context.getContentResolver(),
										Settings.Secure.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON);
						// When the system's open-network notification setting is "1", our dialog
						// is left out, except within 5 minutes after we turned Wi-Fi on ourselves.
						if (openNetworkNotificationEnabled != null &&
								openNetworkNotificationEnabled.equalsIgnoreCase("1")
								&&
								System.currentTimeMillis() - weTurnWifiOn > 5*60*1000
								) {
							// Open network notification is on -> use that instead of our dialog
							if(ESLog.on)Log.i("EasySmart", "Open network notification is on");
						} else {
							// WifiDialogDelay decides how often the dialog may be shown.
							if (wifiCount > 0 && delay.okToShowDialog()) {
								context.startActivity(new Intent(context, WifiListDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
							}
						}
					}

				}
			}
		}
	};

	/**
	 * Scans only while the screen is off; with the screen on nothing is done.
	 */
	private final Runnable mWlanPowerOn = new Runnable() {
		public void run() {
			if(isOffloadStopped) return;
			if(ESLog.on)Log.i("EasySmart", "mWlanPowerOn scanning...");

			if (!screenOn) {
				doWlanScan();
			} else if (screenOn) {
				// Dim or bright screen -> do nothing.
				if(ESLog.on)Log.i("EasySmart", "- Skipping scan due screen on");
			} else {
				if(ESLog.on)Log.i("EasySmart", "- Skipping scan due to battery level low.");
			}
		}
	};
	
	private final Runnable mWimaxOff = new Runnable() {
		public void run() {
			if(isOffloadStopped) return;
			if(ESLog.on)Log.i("EasySmart","mWimaxOff");
			// Restores the pre-busy-hour state: WiMAX goes off only if we forced it on and it was
			// not on before.
			if (prefs.getBoolean("WasWimaxOn",false) == false  && prefs.getBoolean("WimaxForcedOn",false) == true ) {
				// Return to state before the busyhour
				wimaxCmdOk = setWimax(false);
			}
		}
	};

	private final Runnable mStationary = new Runnable() {
		public void run() {
			if(isOffloadStopped) return;
			// Cleared first so intoBusyHour or checkBusyHour may arm the timer again.
			mstationaryTimerSet = false;
			if(ESLog.on)Log.i("EasySmart", "mStationary started");
			// A user's WLAN busy-hour disable blocks the scan; otherwise the scan runs only while
			// still in the busy hour.
			if (disableBusyHourWlan > 0) {
				//do nothing
				if(ESLog.on)Log.i("EasySmart","User disabled the wlan busyhour");
			}else if (busyhourSet) {
				//turn wlan on.
				if(ESLog.on)Log.i("EasySmart", "mStationary started wlan scan");
				doWlanScan();
			}
		}
	};
	
	private final Runnable mCheckWifiConnection = new Runnable() {
		public void run() {
			if(ESLog.on)Log.w("EasySmart","mCheckWifiConnection.");
			
			// Runs 2 minutes after a cell-triggered power-on. If WLAN is still unassociated it is
			// switched off and the failed attempt is recorded for the cell held in cellParams.
			if(!userEnabledWifi &&
					wifimanager.isWifiEnabled() &&
					canControlWiFi() &&
					(wifimanager.getConnectionInfo() == null || wifimanager.getConnectionInfo().getNetworkId() == -1)) {
				setWlan(false);
				if(ESLog.on)Log.w("EasySmart","mCheckWifiConnection disabling Wifi due to not connected.");
				mWifiDbHelper.update(cellParams,1);
			}
		}
	};
	/**
	 * Two jobs: power WLAN on when the current cell has had fewer than 3 counted attempts, then
	 * schedule its own next run from bsid_scan_time and bsid_refresh_interval.
	 */
	private final Runnable mCellLocation = new Runnable() {
		public void run() {
			if(isOffloadStopped) return;
			if(ESLog.on)Log.i("EasySmart","mCellLocation");

			if (tm.getCellLocation() instanceof CdmaCellLocation) {
				cellLocation = (CdmaCellLocation) tm.getCellLocation();

				if (cellLocation != null) {
					int baseid = cellLocation.getBaseStationId();
					int nid = cellLocation.getNetworkId();
					int sid = cellLocation.getSystemId();
					if(wifimanager != null && !wifimanager.isWifiEnabled() &&
							ConfigXmlParser.getConfigXmlParser(context).itemBoolean("track_cell_location") &&
							canControlWiFi()) {
						// cellParams is replaced in the condition itself, so mCheckWifiConnection
						// later updates the same cell key that was checked here.
						if(mWifiDbHelper.getLocationAttemptsCounter(cellParams = new String[] {sid + "",nid +"",baseid + "","0","0"}) <3) {
							setWlan(true);
							handler.postDelayed(mCheckWifiConnection, 2*60*1000);
						}
					}
				}
			} else if (tm.getCellLocation() instanceof GsmCellLocation) {
				gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
				if (gsmCellLocation != null) {

					int cid = gsmCellLocation.getCid();
					int lac = gsmCellLocation.getLac();
					if(ESLog.on)Log.i("EasySmart","gsm coordinates: " + cid + " " + lac);
					if(wifimanager != null && !wifimanager.isWifiEnabled() &&
							ConfigXmlParser.getConfigXmlParser(context).itemBoolean("track_cell_location") &&
							canControlWiFi()) {
						if(mWifiDbHelper.getLocationAttemptsCounter(cellParams = new String[] {"0","0","0",lac+"",cid+""}) <3) {
							setWlan(true);
							handler.postDelayed(mCheckWifiConnection, 2*60*1000);
						}
					}
				}

			}
			ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

			// time holds minutes from midnight; start and end both -1 mean no window, so the
			// refresher runs all day.
			hours.parseConfigString(confParse.itemString("bsid_scan_time"), time);
			int now = nowMinutesFromMidNight();
			// An interval of 0 stops the self-rescheduling, though the power-on part above has
			// already run on this pass.
			if (confParse.itemInt("bsid_refresh_interval")==0){
				if(ESLog.on)Log.i("EasySmart"," BSID refresher disabled ");
				return;
			}
			
			
			if (time.start==-1 && time.end==-1){
				if(ESLog.on)Log.i("EasySmart"," BSID refresher on all the time ");
				// bsid_refresh_interval is in seconds, default 10, giving 10000 ms between runs.
				handler.postDelayed(mCellLocation, confParse.itemInt("bsid_refresh_interval",10) *1000);
			}
			else if (now>=time.start && now<time.end){
				if(ESLog.on)Log.i("EasySmart","inside bsid refresh time " + time.start / 60 + ":" + String.format("%02d", time.start%60) + "-" + time.end /60 + ":" + String.format("%02d",time.end%60));			
				handler.postDelayed(mCellLocation, confParse.itemInt("bsid_refresh_interval",10) *1000);
			}
			else{
				// Minutes until the next window start. Example: start 420 (07:00) and now 1380
				// (23:00) give 420 + 60 = 480; start 420 and now 300 give 120.
				int nextTime =0;
				if (time.start>now){
					nextTime = time.start-now;
				}else{
					nextTime = time.start+(1440-now);
				}
				if(ESLog.on)Log.i("EasySmart", "Outside bsid refresh time. Refresh in minutes: " + nextTime);
				handler.postDelayed(mCellLocation, nextTime*60*1000 );
				if (nextTime==time.start && nextTime==time.end){
					if(ESLog.on)Log.i("EasySmart", "we have already set this time" );
				}
				else{
					if(ESLog.on)Log.i("EasySmart", "new time" );

					Intent bsidRefreshOn = new Intent(context, UpdaterService.class);
					bsidRefreshOn.setAction("com.obdara.android.cm.BsidRefresh");
					PendingIntent pendingBsid = PendingIntent.getService(context, 0, bsidRefreshOn, PendingIntent.FLAG_CANCEL_CURRENT);


					// Adding 24 to the hour relies on Calendar's default lenient mode to roll over
					// to the next day.
					Calendar startCal=Calendar.getInstance();
					if (time.start>now){
						startCal.set(Calendar.HOUR_OF_DAY,time.start/60);
					}else{
						startCal.set(Calendar.HOUR_OF_DAY,time.start/60 + 24);
					}
					startCal.set(Calendar.MINUTE, time.start%60);
					startCal.set(Calendar.SECOND,alarmSecond);
					if(ESLog.on)Log.i("EasySmart","BSID refresh Hour Start: " + startCal.getTime().toLocaleString());
					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// The old alarm is cancelled before a daily repeating one is set, so only one
					// BsidRefresh alarm stays registered.
					alarmManager.cancel(pendingBsid);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startCal.getTimeInMillis(),
							AlarmManager.INTERVAL_DAY,
							pendingBsid);

				}
			}
		}
	};
	
	private final Runnable mCheckBattery = new Runnable() {
		// Starts at 100 so the first run cannot see an upward crossing of minbattery.
		private int oldlevel = 100;

		public void run() {
			if(isOffloadStopped) return;
			int newlevel = getBatteryLevel();
			int minlevel = ConfigXmlParser.getConfigXmlParser(context).itemInt("wifi_min_battery", 10);
			
			if(ESLog.on)Log.i("EasySmart", "mCheckBattery [" + oldlevel + "/" + newlevel + "]");

			int minBattery = ConfigXmlParser.getConfigXmlParser(context).itemInt("minbattery",25);
			// Crossing minbattery upward, for example 24 to 26 with 25, re-runs checkBusyHour,
			// since intoBusyHour refused to act while the battery was low.
			if (newlevel> minBattery && oldlevel <= minBattery)
			{
				// battery has been charged
				checkBusyHour();				
			}
			
			// A forced, unconnected WLAN is switched off below wifi_min_battery (default 10); 0
			// disables this rule.
			if(minlevel > 0 &&
					newlevel < minlevel && prefs.getBoolean("WlanForcedOn",false)
					&&
					!IsWiFiConnected() && canControlWiFi()){
				
				if (ESLog.on) Log.i("EasySmart", "SP_WLAN_FORCED_ON to false due to batterylevel low.");
				setWlan(false);
			}
			// A forced WiMAX is switched off below minbattery; 0 disables this rule.
			if (minBattery>0 &&
					newlevel < minBattery
					&& prefs.getBoolean("WimaxForcedOn",false)) {
				if (ESLog.on) Log.i("EasySmart", "SP_WIMAX_FORCED_ON to false due to batterylevel low.");
				setWimax(false);
			}
			oldlevel = newlevel;
			//listen battery change every two minutes
			if(debugBatteryRate != 0){
				handler.postDelayed(mCheckBattery, debugBatteryRate);
			}else{
				handler.postDelayed(mCheckBattery, 2*60*1000);
			}
		}
	};
	
	private final Runnable mLaunchBrowser= new Runnable() {

		@Override
		public void run() {
			// Opens the landing page in WebviewActivity only when the active network is WLAN,
			// associated, without HTTP access, and no page was opened in the last 60 s.
			if (isOffloadStopped) return;
			if ( ! wisprDelegate.isHttpConnectionAvailable()) {
				ConnectivityManager conectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(conectivityManager != null){
					// Check that active connection is wlan. I.e. no GPRS or Hotspot.
					NetworkInfo ni = conectivityManager.getActiveNetworkInfo();
					if(ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI){

						if (wifimanager == null) {
							wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
						}
						WifiInfo info = wifimanager.getConnectionInfo();

						if ( (System.currentTimeMillis() - browserLaunchedTime) < 60*1000 ) {
							//Less than minute from previous browser launch
							if(ESLog.on)Log.i("EasySmart"," less than minute launched another browser");
						}else if (!wisprDelegate.isHttpConnectionAvailable()
								&& info != null && info.getNetworkId() != -1){
							if(ESLog.on)Log.i("EasySmart","mLaunchBrowser: launching browser");
							browserLaunchedTime = System.currentTimeMillis();
							context.startActivity(new Intent(context, WebviewActivity.class)
							.putExtra("WEBVIEWTARGET", "http://landing.example/homepage-s.html")
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}else{
							if(ESLog.on)Log.i("EasySmart","mLaunchBrowser: there is a connection");
						}
					}
				}
			}
		}

	};

	private final Runnable mActivationCheck = new Runnable() {
		public void run() {
			if(ESLog.on)Log.i("EasySmart", "mActivationCheck started");

			// A new Activation is run on its own thread on each pass; mEmsUpdate and
			// getNextWlanPowerOn read its status later.
			activation  = new Activation(context,
					(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE),
					(WifiManager)context.getSystemService(Context.WIFI_SERVICE),
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			new Thread(activation).start();
			ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

			// trial_period_minutes wins over trial_period_days. The days path multiplies with 24L,
			// so it is computed in long arithmetic.
			long trialPeriodDaysMills = confParse.itemInt("trial_period_minutes", 0)*60*1000;
			if(trialPeriodDaysMills == 0){
				trialPeriodDaysMills = confParse.itemInt("trial_period_days", 0)*24L*60*60*1000;
			}
			if(  trialPeriodDaysMills > 0 ) {
				// Schedule to next trial period
				SharedPreferences settings =
						context.getSharedPreferences("prefs", 2);
				// The "at" entry holds the encrypted activation time. If it is missing, or crypto
				// setup or decryption fails, the current time is used, giving a full trial period.
				String activationTime = settings.getString("at", null);
				long atTime = System.currentTimeMillis();
				if(activationTime != null){

					WisprCrypto wc = null;
					try {
						wc = new WisprCrypto();
					} catch (Exception ce) {
						if(ESLog.on)Log.e("EasySmart", "Could not initialise Crypto lib" + ce.getMessage());
					}
					if(wc != null){
						try{
							atTime = Long.parseLong(wc.DecryptString(activationTime));
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				// Remaining trial time. Example: 7 days = 604800000 ms, activated 2 days ago,
				// leaves 432000000 ms, after which the check runs again. A negative result stops
				// rescheduling.
				long time =  trialPeriodDaysMills - (System.currentTimeMillis() - atTime);

				if(ESLog.on)Log.e("EasySmart", "mActivationCheck ms:" + time);
				if(time>=0){
					handler.removeCallbacks(mActivationCheck);
					handler.postDelayed(mActivationCheck, time);
				}
			}
		}
	};

	private final Runnable mEmsUpdate = new Runnable() {
		public void run() {
			if(ESLog.on)Log.i("EasySmart", "mEmsUpdate started");
			
			// EMS is solicited only once an Activation exists and reports activated; the timer is
			// rescheduled either way.
			if(activation != null && activation.getActivationStatus()){
				emsHandler.startSolicit();
			}

			// Schedule next EMS update with random variation
			ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
			// Jitter factor: with ems_update_percentage 10, (random - 0.5) * 10 / 50 lies in
			// [-0.1, 0.1), so rnd is in (0.9, 1.1] and a 24 h interval becomes about 21.6 to 26.4
			// h.
			double rnd = 1.0 -
					((Math.random() - 0.5)*confParse.itemInt("ems_update_percentage", 10))/50
					;
			
			int emsUpdateInterval = confParse.itemInt("ems_update_interval_h", 24);
			if(emsUpdateInterval > 0){
				handler.postDelayed(mEmsUpdate, (long)(emsUpdateInterval*rnd*60*60*1000));
			}
		}
	};
	
	
	private final BroadcastReceiver mWifiConnection = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			   // The enabled flag is read from default preferences on each broadcast, and the work
			   // is posted to the handler so it runs on the handler's thread.
			   boolean bOffloadStopped =
		        		!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("b_es_offl_enabled", true);
		       
			    if(!bOffloadStopped) {
			        String action = intent.getAction();
	
	        	    if(action.equals("com.obdara.cm.ACTION_WIFI_CONNECTED")) {
	        	    	handler.post(mWifiConnected);
	        	    }else if(action.equals("com.obdara.cm.ACTION_WIFI_DISCONNECTED")) {
	       	    		handler.post(mWifiDisconnected);
	        	    }else{
	        	    	if(ESLog.on)Log.i("EasySmart","mWifiConnection unknown action " + action);
	        	    }
			    }
		}
	};
	
	private final Runnable mWifiConnected =	new Runnable() {
		public void run() {
			wifiConnected();
		}
	};

	private final Runnable mWifiDisconnected =	new Runnable() {
		public void run() {
			wifiDisconnected();
		}
	};

		
	/**
	 * Initialisation order matters: confParse must be set before resetDbh, and prefs and
	 * wifimanager before the startup Wi-Fi checks. new Handler() binds to the calling thread's
	 * Looper, where every timer in this class then runs.
	 */
	private void doInitOffload(Context ctx, PropertyListener sysprop) {
		context = ctx;
		this.sysprop = sysprop;
		handler = new Handler();
		random = new Random();
		alarmSecond = random.nextInt(60);
		busyhour = new BtsData();
		
		confParse = ConfigXmlParser.getConfigXmlParser(ctx);
		resetDbh();
		// bsidHistorySize (default 2) sets how many recent cells BsidHistory keeps for the
		// stationary test.
		bsidHistory = new BsidHistory(confParse.itemInt("bsidHistorySize",2));
		mWifiDbHelper = WifiDbHelper.getInstance(ctx);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

        IntentFilter wifiFilter = new IntentFilter("com.obdara.cm.ACTION_WIFI_CONNECTED");
        wifiFilter.addAction("com.obdara.cm.ACTION_WIFI_DISCONNECTED");
        
        context.getApplicationContext().registerReceiver(mWifiConnection, wifiFilter);
       
        // If the last run left WlanForcedOn set and WLAN is on, it is treated as ours and the
        // 2-minute check re-armed; otherwise the current Wi-Fi state sets userEnabledWifi.
        if(prefs.getBoolean("WlanForcedOn", false)) {
        	if (wifimanager.isWifiEnabled()){
            	// Start timer to check the wlan we have enabled
				weTurnWifiOn = System.currentTimeMillis();
	        	handler.postDelayed(mWlanEnabled,1000*2*60);
        	}
        } else {
        	if(!isUnitTest){
        		if(wifimanager != null){
        			userEnabledWifi = wifimanager.isWifiEnabled();
		        }
	        	if(ESLog.on) Log.d("EasySmart", "Wi-Fi Powered On at EasySmart Startup: " + userEnabledWifi);
        	}
        }

        tm=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        new WifiDialogDelay(context);
        hours = new OfficeHours(context);
        time = hours.new StartEndTime();
        lastWimaxState = wimaxActive();
        
        //Init operators db
        mWdb =  new OperatorlistDb(context);
        mWdb.open();
        mImporter = new ImportOperatorList(context, wifimanager,mWdb); 
        //Import the operator list from assets in a background thread
        ImportOperatorList importList = new ImportOperatorList(context, wifimanager,mWdb);
        Thread importOperatorListFromAssets = new Thread(importList);
        importOperatorListFromAssets.start();
        
        emsHandler =  new EMSHandler(ctx, mWdb);
        
		// debug_battery_check_frequency 0 leaves the simulation off; level and direction (1 for
		// up) seed it.
		debugBatteryRate =	ConfigXmlParser.getConfigXmlParser(context).
				itemInt("debug_battery_check_frequency", 0);
        debugBatteryLevel = ConfigXmlParser.getConfigXmlParser(context).
				itemInt("debug_battery_level", 25);
        debugBatteryDirection = ConfigXmlParser.getConfigXmlParser(context).
				itemInt("debug_battery_direction", 1) == 1;

	}

	/**
	 * Chooses the interval for now, enters or schedules leaving the busy hour, and re-arms the
	 * daily start and end alarms when the interval's times change.
	 */
	private void scheduleBaseStationBusyHour(BtsData[] pBtsData) {
		boolean delayedOut = false;

		// Copy of the previous times, so a change can be detected after busyhour is replaced.
		BtsData oldHours = new BtsData();
		oldHours.startTime = busyhour.startTime;
		oldHours.endTime  =busyhour.endTime;

		if (pBtsData != null) {
			int nowTime = nowHourMinute();
			// Calculate relevant busy hour
			BtsData data = getRelevantBusyHourInterval(pBtsData,nowTime);
			busyhour = data;
			if(ESLog.on)Log.i("EasySmart" , "start:" + busyhour.startTime + " end:"
					+ busyhour.endTime);
			//we are out handle specially, as we are not in any busy hour
			if (busyhour.startTime == busyhour.endTime
					&& busyhourSet) {
				delayedOut = true;
			}

			// Check if we are IN busy hour
			if (nowTime > busyhour.startTime && nowTime
					< busyhour.endTime) {

				intoBusyHour();

			} else { // we are out of busy hour
				if (busyhourSet) {
					delayedOut = true;
				}
			}
			if (delayedOut) {
				// An already set delayed exit is reused, so repeated calls do not keep pushing the
				// exit later.
				if (delayedOutTime >= 0) {
					if(ESLog.on)Log.i("EasySmart", "delayed outofBusyHour already set. Not resetting.");

					busyhour.endTime = delayedOutTime;
				} else {
					// Set out of busy hour 2 minutes from now to allow for transition when busy hour clocks change at boundaries
					if(ESLog.on)Log.i("EasySmart", "outofBusyHour in next 2 minutes!");
					// Example: at 1430 the exit is set to 1432, and endTime is moved there so the
					// end alarm fires then.
					delayedOutTime = nowTime + 2;
					busyhour.endTime = delayedOutTime;
				}
			}
			// Alarms are only re-set when the times changed and the end is still ahead today.
			if (oldHours.startTime != busyhour.startTime || oldHours.endTime!=busyhour.endTime){
				// hour change we need to set the alarm again
				if (nowTime<busyhour.endTime){
					Intent busyhourOn = new Intent(context, UpdaterService.class);
					busyhourOn.setAction("com.obdara.android.cm.BusyhourStart");
					// Both PendingIntents use request code 0 but different actions, so they stay
					// separate; FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
					// A start time already passed today fires at once, as AlarmManager does for
					// past times.
					PendingIntent pendingBusyhourOn = PendingIntent.getService(context, 0, busyhourOn, PendingIntent.FLAG_CANCEL_CURRENT);


					Intent busyhourOff = new Intent(context, UpdaterService.class);
					busyhourOff.setAction("com.obdara.android.cm.BusyhourEnd");
					PendingIntent pendingBusyhourOff = PendingIntent.getService(context, 0, busyhourOff, PendingIntent.FLAG_CANCEL_CURRENT);

					Calendar startCal=Calendar.getInstance();
					startCal.set(Calendar.HOUR_OF_DAY,getHour(busyhour.startTime));
					startCal.set(Calendar.MINUTE, getMinute(busyhour.startTime));
					startCal.set(Calendar.SECOND,alarmSecond);
					if(ESLog.on)Log.i("EasySmart","Busy Hour Start: " + startCal.getTime().toLocaleString());

					Calendar stopCal=Calendar.getInstance();
					stopCal.set(Calendar.HOUR_OF_DAY, getHour(busyhour.endTime));
					stopCal.set(Calendar.MINUTE, getMinute(busyhour.endTime));
					stopCal.set(Calendar.SECOND,alarmSecond);

					if(ESLog.on)Log.i("EasySmart","Busy Hour Stop: " + stopCal.getTime().toLocaleString());

					AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,startCal.getTimeInMillis(),
							AlarmManager.INTERVAL_DAY,
							pendingBusyhourOn);

					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,stopCal.getTimeInMillis(),
							AlarmManager.INTERVAL_DAY,
							pendingBusyhourOff);
				}
			}
		}
	}

	/**
	 * Clock time as hhmm: 14:05 gives 1405.
	 */
	private int nowHourMinute() {
		int hour = Calendar.getInstance().get( Calendar.HOUR_OF_DAY );
		int minute = Calendar.getInstance().get( Calendar.MINUTE );
		return hour * 100 + minute;
	}

	private void resetDbh() {
		int resetInterval = confParse.itemInt("resetinterval",2400);
		//This is the first time of day when busy hours are not running
		// Time has the format hmm or hhmm. For example 2am is 200 and 6 PM is 1800

		int defaultResetdbh = confParse.itemInt("resetdbh",400);
		
		int now = nowHourMinute();

		// Find latest time that is before now and is equal to defaultResetdbh + n*resetInterval
		int lastResetTime = ((now-defaultResetdbh)/resetInterval)*resetInterval+defaultResetdbh;

		if (lastResetTime < now) {
			resetdbh = (lastResetTime + resetInterval)%2400;
		}
	}

	/**
	 * Pads to five digits so substring works: 930 becomes "10930", giving hour "09" = 9 and minute
	 * "30" = 30. A parse or index failure returns 0.
	 */
	private int getHour(int hhmm) {
		int hour = 0;
		try {
			hour = Integer.parseInt(String.valueOf(10000+hhmm).substring(1,3));
		}
		catch (Exception e) {
			if(ESLog.on)Log.v("EasySmart","getHour failed for " + hhmm);
			hour = 0;
		}
		return hour;
	}

	private int getMinute(int hhmm) {
		int minute = 0;
		try {
			minute = Integer.parseInt(String.valueOf(10000+hhmm).substring(3,5));
		}
		catch (Exception e) {
			if(ESLog.on)Log.v("EasySmart","getMinute failed for " + hhmm);
			minute = 0;
		}
		return minute;
	}

	/**
	 * Calls the manager's setWimaxEnabled by reflection; success means the call returned without
	 * throwing, not that the radio has changed yet.
	 */
	private boolean activateWimax(boolean state) {
		boolean success = false;
		if (wm==null){return success;}
		Method setWimaxEnabled = wm.getSetWimaxEnabledMethod();
		if (setWimaxEnabled!= null) {
			try {
				if (state) {
					setWimaxEnabled.invoke(wm.getWimaxManagerObject(), true);
				} else {
					setWimaxEnabled.invoke(wm.getWimaxManagerObject(), false);
				}
				success = true;
			} catch (IllegalArgumentException e) {
				if(ESLog.on)Log.i("EasySmart", "ActivateWimax IllegalArgumentException " + e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				if(ESLog.on)Log.i("EasySmart", "ActivateWimax IllegalAccessException " + e.getLocalizedMessage());
			} catch (InvocationTargetException e) {
				if(ESLog.on)Log.i("EasySmart", "ActivateWimax InvocationTargetException " + e.getCause().getLocalizedMessage());
			} catch (Exception e) {
				if(ESLog.on)Log.i("EasySmart","FAILURE");
			}
			if (success) {
				if(ESLog.on)Log.i("EasySmart", "WiMAX object toggle to " + state + " successful? Please wait 5-15 seconds for status bar icon to change...");
			}
		}
		return success;
	}

	/**
	 * A single interval is returned as is. Otherwise the first interval in array order that either
	 * starts after now or contains now is chosen; a containing one gives way to any containing
	 * interval with wimaxFlag set. Example at 0830: 0700-0900 (no flag) and 0800-1000 (flag) give
	 * 0800-1000. If all are past, data[0] is used.
	 */
	private BtsData getRelevantBusyHourInterval(BtsData[] data,int nowTime) {

		BtsData retData = new BtsData();
		ArrayList<BtsData> inIntervals = new ArrayList<BtsData>();


		if (data.length == 1) {
			retData = data[0];
		}else{
			for (int i = 0; i < data.length; i++) {
				//get interval that is NOW in timerange
				if(ESLog.on)Log.i("EasySmart","startTime: " + data[i].startTime + " endTime: " + data[i].endTime +  " wimaxFlag: " + data[i].wimaxFlag );
				if (nowTime > data[i].startTime && nowTime < data[i].endTime ) {
					inIntervals.add(data[i]);
				}
			}

			boolean retDataDefined = false;
			for (int i = 0; i < data.length  ; i++) {
				//If there's an active interval, use the data from it,
				//unless it's inactive and there's an active one as well
				if(nowTime <data[i].startTime) {
					retData=data[i];
					retDataDefined= true;
					break;  // We have nearest ACTIVE interval
				}else if (nowTime > data[i].startTime && nowTime < data[i].endTime) {
					retData=data[i];
					for (BtsData d: inIntervals) {
						if (d.wimaxFlag) {
							// use this
							retData=d;
							break;
						}
					}
					retDataDefined = true;
					break;
				}
			}
			if (retDataDefined == false) {
				// All intervals are history -> use first interval.
				retData = data[0];
			}
		}
		return retData;
	}
	
	/**
	 * Returns the WimaxManager
	 * @return WimaxManager
	 */
	private WimaxManager getWimaxManager(){
		// A new manager is built on each call; callers cache it in wm.
		return new WimaxManager(context);
	}

	/**
	 * Check if Wimax is enabled
	 * @return true if active
	 */
	private Boolean isWimaxEnabled(){
		// Reflective isWimaxEnabled first; on any failure WiMAX counts as on only if it is the
		// active network. The result is mirrored into the WimaxOn preference, written only when it
		// differs.
		Boolean ret=false;
		if(wm == null){
			wm = getWimaxManager();
		}

		Boolean fail = true;
		Method isWimaxEnabledMethod = null;
		if(wm !=null){
			isWimaxEnabledMethod = wm.getIsWimaxEnabledMethod();
		}
		if (isWimaxEnabledMethod!= null) {
			try {
				ret = (Boolean)isWimaxEnabledMethod.invoke(wm.getWimaxManagerObject());
				fail = false;
			} catch (IllegalArgumentException e) {
				if(ESLog.on)Log.i("EasySmart", "isWimaxEnabled IllegalArgumentException " + e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				if(ESLog.on)Log.i("EasySmart", "isWimaxEnabled IllegalAccessException " + e.getCause().getLocalizedMessage());
			} catch (InvocationTargetException e) {
				if(ESLog.on)Log.i("EasySmart", "isWimaxEnabled InvocationTargetException " + e.getCause().getLocalizedMessage());
			} catch (Exception e) {
				if(ESLog.on)Log.i("EasySmart", "FAILURE");
			}
		}
		if(fail){
			ConnectivityManager conMan =
					(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conMan != null){
				NetworkInfo ni = conMan.getActiveNetworkInfo();
				if(ni != null && ni.getType() ==ConnectivityManager.TYPE_WIMAX){
					ret = true;
				}
			}
		}
		if(prefs.getBoolean("WimaxOn", false) != ret){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("WimaxOn", ret);
			editor.commit();
		}

		return ret;
	}

	/**
	 * If no connection try scanning networks.
	 */
	void doWlanScan() {
		// If WLAN is off and may be controlled, setWlan(true) is queued and the 2-minute check
		// armed; a scan is then requested whenever the radio reports no network id.
		if (wifimanager == null) {
			wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		if(ESLog.on)Log.i("EasySmart", "doWlanScan");
		
		if (!wifimanager.isWifiEnabled() && canControlWiFi() ) {
			if(ESLog.on)Log.i("EasySmart", "doWlanScan enabled wlan");
			setWlan(true);
        	// Start timer to check the wlan we have enabled
			handler.removeCallbacks(mWlanEnabled);
        	handler.postDelayed(mWlanEnabled,1000*2*60);
        	
		}
		WifiInfo info = wifimanager.getConnectionInfo();


		/* View wifi state and start scanning for wifi*/
		if (info.getNetworkId() == -1) {

			wifimanager.startScan();		
			return;

		}
	}
	
	/**
	 * Minutes since midnight: 14:05 gives 845, the unit used by the BSID refresh window.
	 */
	private int nowMinutesFromMidNight() {
		Calendar c = Calendar.getInstance();
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		int currentMinute = c.get(Calendar.MINUTE);
		int currentTimeFromMidnight = currentHour*60+currentMinute;
		return currentTimeFromMidnight;
	}

	/**
	 * Asks a device-management class, loaded by reflection, whether the wifi entity is restricted.
	 * Any failure, including the class not being present, counts as not restricted.
	 */
	private Boolean isWifiEntityRestricted(){
		Boolean isRestricted = false;

		try {
			Class<?> dm = Class.forName("com.sprint.dm.DeviceManagement");

			Object dmObject = dm.getDeclaredConstructor(Context.class).newInstance(context);
			Class<?> dme = Class.forName("com.sprint.dm.DeviceManagement$DmEntity");
			Object dmeObject = dme.getDeclaredConstructor(String.class).newInstance("wifi");

			Method isEntityRestrictedMethod= dm.getMethod("isEntityRestricted", dme);
			isRestricted = (Boolean) isEntityRestrictedMethod.invoke(dmObject, dmeObject);
		} catch (ClassNotFoundException c) {
			if(ESLog.on) Log.e("EasySmart", "DeviceManagement ClassNotFoundException " + c.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			if(ESLog.on) Log.e("EasySmart", "DeviceManagement NoSuchMethodException " + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			if(ESLog.on) Log.e("EasySmart", "DeviceManagement InstantiationException " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			if(ESLog.on) Log.e("EasySmart", "DeviceManagement IllegalAccessException " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			if(ESLog.on) Log.e("EasySmart", "DeviceManagement IllegalArgumentException " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			if(ESLog.on) Log.e("EasySmart", "PropertyListenerSprint InvocationTargetException " + e.getLocalizedMessage());
		} catch (Exception e) {
			if(ESLog.on) Log.e("EasySmart", "PropertyListenerSprint InvocationTargetException " + e.getLocalizedMessage());
		}
		if(ESLog.on)Log.i("EasySmart", "isWifiEntityRestricted " + isRestricted);
		return isRestricted;
	}
	
	private Boolean isSprintHotSpotRunning() {
		int state=4; // kept when the AP state can not be read
		Boolean isApEnabled = false;
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE); 
		try {
        	// Reads the access-point state by reflection. A value above 10 is reduced by 10, and
        	// only a resulting 3 leads to the isWifiApEnabled query; any exception leaves the
        	// result false.
        	Method method = WifiManager.class.getMethod("getWifiApState");
        	if (method!=null && wifi!=null) {
        		state = (Integer) method.invoke(wifi);
        	}
			 if(state > 10) state -= 10;
        	if(state == 3) {
        		method = WifiManager.class.getMethod("isWifiApEnabled");
            	if (method!=null) {
            		isApEnabled = (Boolean) method.invoke(wifi);
            	}
        	} 
        }catch (Exception e) {}
        if(ESLog.on)Log.i("EasySmart", "isSprintHotSpotRunning state=" + state + " isApEnabled=" + isApEnabled);
        return isApEnabled;
	}
	
	private Boolean isAirplaneModeEnabled(){
		boolean airplane_mode =Settings.System.getInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		Log.i("EasySmart", "isAirplaneModeEnabled: " + airplane_mode);
	    return airplane_mode;
	}
	/**
	 * Every one of the four conditions must be false. Evaluation stops at the first true one, so
	 * the reflective checks are skipped when airplane mode is on.
	 */
	private Boolean canControlWiFi() {
		Boolean bCanTurnOnWiFi = !isAirplaneModeEnabled() && !isSprintHotSpotRunning() && !isWifiDirectRunning && !isWifiEntityRestricted();
        Log.i("EasySmart", "canControlWiFi returning " + bCanTurnOnWiFi);
        return bCanTurnOnWiFi;
	}

	
	/**
	 * Only with WLAN off. Sets a one-shot alarm; FLAG_CANCEL_CURRENT with request code 0 replaces
	 * any earlier TurnWlanPowerOn alarm rather than adding one.
	 */
	private void startPeriodicWlanPowerOn() {
		if(ESLog.on)Log.i("EasySmart","StartPeriodicWlanPowerOn");

		if (wifimanager == null) {
			wifimanager =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		}
		if (!wifimanager.isWifiEnabled()) {
			int delaySeconds =  getNextWlanPowerOn();
			if (delaySeconds > 0) {
				if(ESLog.on)Log.i("EasySmart","Start wlan power on timer in " + delaySeconds + " seconds");
				Intent wifiPowerOn = new Intent(context, UpdaterService.class);
				wifiPowerOn.setAction("com.obdara.android.cm.TurnWlanPowerOn");
				PendingIntent pendingWiFiOn = PendingIntent.getService(context, 0, wifiPowerOn, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.SECOND, delaySeconds);
				if(ESLog.on)Log.i("EasySmart", "Alarm to power WLAN on goes off at: " + calendar.getTime().toLocaleString());

				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingWiFiOn);
			} else {
				if(ESLog.on)Log.i("EasySmart", "Wlan power on timer has been disabled in config");
			}
		}
	}

	/**
	 * Converts the next interval scan time from minutes to seconds. Example: 30 gives 1800; on AC
	 * power any value other than -1 gives 900. -1 (giving -60) and 0 both leave the caller's timer
	 * disabled, as does an activation present but not activated.
	 */
	private int getNextWlanPowerOn() {
		int delaySeconds = -1;
		if(activation == null || activation.getActivationStatus()){
        	int nextTime = IntervalScanTimes.getNextIntervalScanTime(context);
        	delaySeconds = nextTime*60;
        	
        	if(havePowerOn && nextTime != -1){
        		delaySeconds = 15*60;
        	}
		}
		return delaySeconds;
	}

	void handleOffloadStatus() {

		int offloadStatus = 1;
		boolean secureSettingNotFound = false;
		try{
			// The secure setting is read first; a local preference with the same key, or a missing
			// secure setting, overrides it, defaulting to enabled.
			offloadStatus = Settings.Secure.getInt(context.getContentResolver(), "b_es_offl_enabled");
		} catch (Settings.SettingNotFoundException e) {
			secureSettingNotFound = true;
		}
		catch(Exception e){
	        if(ESLog.on)Log.d("EasySmart", e.getMessage());
		}
		
		// Pending timers are removed first, so repeated calls do not stack duplicates.
		handler.removeCallbacks(mActivationCheck);
		handler.removeCallbacks(mEmsUpdate);
		handler.removeCallbacks(mCellLocation);
		handler.removeCallbacks(mCheckBattery);
		handler.removeCallbacks(mStationary);

		if(!isUnitTest){
			if(secureSettingNotFound || prefs.contains("b_es_offl_enabled")) {
				// If Secure setting not found, check if it's stored in PreferenceManager
				offloadStatus = prefs.getBoolean("b_es_offl_enabled", true)?1:0;
			}
		}
        if(ESLog.on)Log.d("EasySmart", "b_es_offl_enabled set to " + offloadStatus);
		isOffloadStopped = offloadStatus == 0;
		if(isOffloadStopped){
        	if (dc != null) {
        		dc.stopReceiving();
        	}
        	if (busyhourSet) {
        		outofBusyHour();
        	}
		}else{

			if (dc != null) {
				dc.startReceiving();
			}

			// Start-up timers are staggered: activation after 5 s, cell location after 1 s,
			// battery after 120 s, periodic power-on after 190 s and EMS after 200 s.
			handler.postDelayed(mActivationCheck, 1000*5);
			handler.postDelayed(mEmsUpdate, 1000*200);
			handler.postDelayed(new Runnable() {
				public void run() {
					startPeriodicWlanPowerOn();
				}
			}, 1000*190);
			checkBusyHour();
			handler.postDelayed(mCellLocation,1000);
			handler.postDelayed(mCheckBattery,1000*120);
		}
	}

	/**
	 * Stores the cell key, the last known coarse location and the given MAC in mWifiDbHelper.
	 * Without any known location an empty Location is stored; exceptions are logged and dropped.
	 */
	private void saveCellLocation(Context context,String mac) {
		
		if(!isUnitTest){

			if (mCriteria ==null) {
				mCriteria = new Criteria(); 
				mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
				mCriteria.setAltitudeRequired(false);
				mCriteria.setBearingRequired(false);
				mCriteria.setCostAllowed(true);
				mCriteria.setPowerRequirement(Criteria.POWER_LOW);
			}
			if (mLocationManager == null) {
				// Acquire a reference to the system Location Manager
				mLocationManager = (LocationManager)
						context.getSystemService(Context.LOCATION_SERVICE);
			}
			// Choose the best provider
			String provider = mLocationManager.getBestProvider(mCriteria,true);
			Location location = null;
			if (provider != null)
				location = mLocationManager.getLastKnownLocation(provider);
			if (location == null)
				location = new Location("");	
	
			try {
			if (tm!=null){
				if (tm.getCellLocation() instanceof CdmaCellLocation) {
					cellLocation = (CdmaCellLocation) tm.getCellLocation();
	
					if (cellLocation != null) {
						int baseid = cellLocation.getBaseStationId();
						int sid = cellLocation.getSystemId();
						int nid = cellLocation.getNetworkId();
						mWifiDbHelper.insert(sid+"",nid+"",baseid+"","0","0",location.getLatitude(),location.getLongitude(),location.getAccuracy(),mac);
					}
				} else if (tm.getCellLocation() instanceof GsmCellLocation) {
					if(ESLog.on) Log.w("EasySmart","about to retrieve gsm sell location");
					gsmCellLocation = (GsmCellLocation) tm.getCellLocation();
					if(ESLog.on) Log.w("EasySmart","gsmCellLocation retrieved: " + gsmCellLocation);
					if (gsmCellLocation != null) {
						int cid = gsmCellLocation.getCid();
						int lac = gsmCellLocation.getLac();
						mWifiDbHelper.insert("0","0","0",lac+"",cid+"",location.getLatitude(),location.getLongitude(),location.getAccuracy(),mac);
					}
					
				}
				else {
					if(ESLog.on) Log.e("EasySmart", " UNKNOWN CellLocation type?");
				}
			}
			} catch (Exception e) {
				if(ESLog.on) Log.w("EasySmart","saveCellLocation UNKNOWN phone type?");
			}
		}
	}

	/**
	 * Toasts and notifications are requested through UpdaterService intents rather than shown
	 * here.
	 */
	private void showToast(String message){
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_SHOW_TOAST");
		updateservice.putExtra("message", message);
		context.startService(updateservice);
	}
	
	private void showNotification(String message,int iconId){
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_SHOW_NOTOFOCATION");
		updateservice.putExtra("message", message);
		updateservice.putExtra("icon",iconId);
		context.startService(updateservice);
	}
	
	/**
	 * In debug mode every call moves the level one step and reverses at the ends: 100 going up
	 * becomes 100 going down. Callers such as setWlan and intoBusyHour therefore each advance the
	 * sweep.
	 */
	private  int getBatteryLevel(){
		
		int retlevel = 0;
		
		if(debugBatteryRate != 0) {
			if (debugBatteryDirection) {
				debugBatteryLevel ++;
				if(debugBatteryLevel > 100) {
					debugBatteryLevel = 100;
					debugBatteryDirection = false;
				}
			} else {
				debugBatteryLevel --;
				if(debugBatteryLevel < 0) {
					debugBatteryLevel = 0;
					debugBatteryDirection = true;
				}
			}

			if(ESLog.on) Log.i("EasySmart","Debug battery level: " + debugBatteryLevel);
			retlevel = debugBatteryLevel;
		}
		else{
			retlevel = BatteryMonitor.getBatteryLevel();
		}

		return retlevel;
	}
	
	/**
	 * Connected means enabled with a network id other than -1.
	 */
	private boolean IsWiFiConnected() {
		if(wifimanager != null && wifimanager.isWifiEnabled()){
			WifiInfo wi = wifimanager.getConnectionInfo();
			if(wi != null && wi.getNetworkId() != -1){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts only when both IPsec policies are configured and the status actually changes; it then
	 * sets the trusted system property and applies the matching CIP profile.
	 */
	private void changeTrustedStatus(boolean newValue) {
		String defaultPolicy = confParse.itemString("ipsec_default_wifi_policy", null);
		String trustedPolicy = confParse.itemString("ipsec_trusted_wifi_policy", null);

		if(defaultPolicy != null && trustedPolicy != null){
			if(trusted != newValue){
				if(sysprop != null){
					sysprop.setprop("net.cip.wifi.trusted", "" + newValue);
				}

				if(newValue) {
					Log.i("EasySmart", "Setting TRUSTED WiFi policy.");
					CipCmd.CipProfile(trustedPolicy);
				} else {
					Log.i("EasySmart", "Setting DEFAULT WiFi policy.");
					CipCmd.CipProfile(defaultPolicy);
				}
				trusted = newValue;
			}
		}else{
			Log.i("EasySmart", "Entering trusted SSID but policies not configured?");
		}
	}

	
	
}
