/*
 * Holds the captive-portal login state for the service: one WisprData carrying a WisprStatus and
 * two HTTP clients, one that follows redirects and one that does not. SSID changes arrive through
 * newSsidDetected. It looks the network up in the operator list database and logs out of any
 * session still recorded for that SSID. If Wi-Fi is still on, it starts a background WifiListener
 * thread through startWisprLogon. wisprCheckEnd must be called when that thread is done, because a
 * new thread starts only while the field is null. Wi-Fi going off resets the status, drops both
 * clients and broadcasts ACTION_WISPR_STATUS_CHANGED.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.WifiListener;
import com.obdara.android.cm.WisprData;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;
import com.obdara.android.cm.wispr.operatorlist.OperatorlistDb;
import com.obdara.android.cm.wispr.sms.WisprReceiveSMS;
import com.obdara.android.cm.wrappers.WifiManagerWrapper;

import org.apache.http.auth.UsernamePasswordCredentials;

public class WisprDelegate {
	private Context appContext = null;
	// Wispr
	private Thread wifiListenerThread = null;
	/**
	 * Created lazily by checkWifiManager, or injected through setWifiManagerWrapper.
	 */
	private WifiManagerWrapper wifiManagerWrapper = null;
	private UpdaterService updSrv = null;
	private WisprData wisprData = null;
	private WisprHttpClient wisprHttpClient = null;
	/**
	 * While true, startWisprLogon does nothing, so no listener thread starts while the dialog is
	 * up.
	 */
	private boolean wisprDialogOn = false;
	
	public WisprDelegate(Context ctx, UpdaterService updSrv) {
		super();
		this.updSrv = updSrv;
		this.appContext = ctx;
		this.wisprData = new WisprData();
		this.wisprData.wisprStatus = new WisprStatus();
		// Both clients come from this one object, so each kind shares that object's connection
		// manager and settings.
		wisprHttpClient = new WisprHttpClient(ctx);
		wisprData.httpClientNoRedirect = wisprHttpClient.getClient(WisprHttpClient.REDIRECT_OFF);
		wisprData.httpClientRedirect = wisprHttpClient.getClient(WisprHttpClient.REDIRECT_ON);
	}
	
	public WisprData getWisprData() {
		return wisprData;
	}

	public void setWisprData(WisprData wisprData) {
		this.wisprData = wisprData;
	}

	/**
     * isHttpConnectionAvailable used to check http connection.
     * @return boolean to indicate whether the connection is available
     */
    public boolean isHttpConnectionAvailable() {
		// A new checker is built on each call around the client that does not follow redirects, so
		// a portal redirect comes back as a response instead of being followed.
		WisprConnectionChecker check = new WisprConnectionChecker(wisprData.httpClientNoRedirect);
		return check.isHttpConnectionAvailable();    	
    }

    /**
     * isWisprDetected used to check if wispr server is detected. 
     * @return boolean to indicate whether wispr server is detected
     */
    public boolean isWisprDetected() {
		WisprConnectionChecker check = new WisprConnectionChecker(wisprData.httpClientNoRedirect);
		return check.isWisprDetected();
    }
    
    public void setWisprStateWifiDisabled() {
    	// Called before the state changes, because the notification is shown only while the state
    	// is still LOGGED.
    	showDisconnectNotification();
		wisprData.wisprStatus.state = WisprStatus.NOT_CONNECTED;
		wisprData.wisprStatus.ssid = "";
		// Both clients are dropped here; newSsidDetected recreates them when Wi-Fi comes back on a
		// new SSID.
		wisprData.httpClientNoRedirect = null;
		wisprData.httpClientRedirect = null;
		Intent intent = new Intent("com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
		appContext.sendBroadcast(intent);
    }
    
    private void showDisconnectNotification() {
    	// Notifies only when the config flag wispr_logout_notification is set and the user was
    	// logged in.
    	if (ConfigXmlParser.getConfigXmlParser(appContext).itemBoolean("wispr_logout_notification")) { 
    		if (wisprData.wisprStatus.state == WisprStatus.LOGGED) {
    			updSrv.ShowNotification(appContext, appContext.getString(R.string.wisprLeaveNoLogout), R.drawable.icon_message, true);
    		}
    	}    	
    }
    
    public void setWisprStateWifiDisconnectedDisabling() {
    	// An ERROR state is left as it is. Otherwise setWisprStateWifiDisabled runs after the
    	// state is already NOT_CONNECTED, so its own showDisconnectNotification call adds no
    	// second notification.
    	if (wisprData.wisprStatus.state != WisprStatus.ERROR) {
    		showDisconnectNotification();
    		wisprData.wisprStatus.state = WisprStatus.NOT_CONNECTED;
    		wisprData.wisprStatus.ssid = "";
    		setWisprStateWifiDisabled();
    	}
    }

	public WisprStatus getWisprStatus() {
		checkWifiManager();
		// Reading the status doubles as a check: while Wi-Fi is off, every call resets the state
		// and sends another broadcast.
		if (!getWifiManagerWrapper().getWifiOn()) {
			setWisprStateWifiDisabled();
		}
		return wisprData.wisprStatus;
	}

	public void setwisprStatus(WisprStatus wisprStatus) {
		wisprData.wisprStatus = wisprStatus;
	}

	public void doWisprLogout() {
		// The stored session SSID and logout URL are cleared, and listeners told, only when the
		// result is LOGOUT; on any other result they are kept.
		wisprData.wisprStatus.state = WisprUtils.WisprLogout(wisprData.httpClientNoRedirect, appContext, wisprData.wisprStatus.loggedInlogoutUrl);
		if (wisprData.wisprStatus.state == WisprStatus.LOGOUT) {
			wisprData.wisprStatus.loggedInSsid = "";
			wisprData.wisprStatus.loggedInlogoutUrl = "";
			Intent intent = new Intent("com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
			appContext.sendBroadcast(intent);
		}
	}

	/**
	 * True when the operator-list lookup returns at least one row; the cursor is closed whether or
	 * not rows were found.
	 */
	private boolean operatorAp(String ssid,OperatorlistDb wdb) {
		boolean ret = false;
		Cursor c = wdb.fetchSsid(ssid);
		if (c != null) {
			int rows = c.getCount();
			if (rows > 0) {
				ret = true; // found the ssid as operator ap
			}
		}
		if (c != null) { c.close();}
		return ret;
	}

	private String getWisprLoginString(String ssid, OperatorlistDb wdb) {
		// Stays "%USID%" when the lookup gives no cursor or no rows; otherwise it is the row's
		// realmid value.
		String ret = "%USID%";
		Cursor res = wdb.fetchSsid(ssid);
		if (res != null) {
			int rows = res.getCount();
			if (rows > 0) {
				int column = res.getColumnCount();
				if (column > 0) {
					ret = res.getString(res.getColumnIndex("realmid"));

				}
			}
		}
		if (res != null) { res.close();}
		return ret;
	}

	public String getSsid() {
		return wisprData.wisprStatus.ssid;
	}
	
	public void newSsidDetected(String ssid, OperatorlistDb wdb) {
		// A null on either side, or the same SSID again, does nothing, so repeated events for one
		// network do not restart the logon; after setWisprStateWifiDisabled the SSID is "", so the
		// next real SSID always counts as new.
		if (wisprData.wisprStatus.ssid != null && ssid != null) {
			if (!wisprData.wisprStatus.ssid.equals(ssid)) {
				// a different ssid found
				wisprData.wisprStatus.ssid = ssid;
				wisprData.wisprStatus.operator = operatorAp(ssid, wdb);
				wisprData.wisprStatus.loginString = getWisprLoginString(ssid, wdb);
				// Requires loggedInSsid and loggedInlogoutUrl to be non-null.
				if (wisprData.wisprStatus.loggedInSsid.equals(ssid) && (wisprData.wisprStatus.loggedInlogoutUrl.length() > 0)) {
					// Still logged in on this ssid, try to log out 
					wisprData.wisprStatus.state = WisprUtils.WisprLogout(wisprData.httpClientNoRedirect, appContext, wisprData.wisprStatus.loggedInlogoutUrl);
					if (wisprData.wisprStatus.state == WisprStatus.LOGOUT) {
						wisprData.wisprStatus.loggedInSsid = "";
						wisprData.wisprStatus.loggedInlogoutUrl = "";
						Intent intent = new Intent("com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
						appContext.sendBroadcast(intent);
					}							
				}
				// check that wifi is still on
				checkWifiManager();		
				if (getWifiManagerWrapper().getWifiOn()) {		
					wisprData.wisprStatus.ssid = ssid;
					// Create clients if needed
					if (wisprData.httpClientNoRedirect == null) {
						wisprData.httpClientNoRedirect = wisprHttpClient.getClient(WisprHttpClient.REDIRECT_OFF);
						wisprData.httpClientRedirect = wisprHttpClient.getClient(WisprHttpClient.REDIRECT_ON);
					}
					startWisprLogon();
				} else {
					setWisprStateWifiDisabled();
				}
			}
		}
	}


	private Thread newWifiListenerThread() {
		checkWifiManager();
		// The listener gets the same WisprData instance, so status changes it makes are seen here.
		return new Thread(new WifiListener(appContext, wisprData.wisprStatus.ssid, wisprData, getWifiManagerWrapper()));
	}

	private void checkWifiManager() {
		if (getWifiManagerWrapper() == null) {
			setWifiManagerWrapper(new WifiManagerWrapper(appContext));
		}
	}
	
	public void startWisprLogon() {
		if (!wisprDialogOn) {
			if (ESLog.on) Log.i("EasySmart", "going to start wifilistenerthread");
			// Only one listener runs at a time; a non-null field blocks new starts until
			// wisprCheckEnd clears it.
			if (wifiListenerThread == null) {
				wifiListenerThread = newWifiListenerThread();
				if (ESLog.on) Log.i("EasySmart", "wifiListenerThread.start()");
				wifiListenerThread.start();
			} 
		}
	}

	public void wisprCheckEnd() {
		// Must be called when the listener finishes, or startWisprLogon will never start another.
		wifiListenerThread = null;
	}

	public boolean isWifiListenerThreadNull() {
		return wifiListenerThread == null;
	}

	public void setWisprDialogOn(boolean on) {
		this.wisprDialogOn = on;
	}

	public void wisprCredentials(String message) {
		// Credentials are parsed from an SMS body and stored, then a logon starts. Any exception
		// from storing or starting shows the error toast and notification instead of the success
		// ones.
		UsernamePasswordCredentials newCreds = WisprReceiveSMS.GetWisprCredentials(message);
		try {
			WisprCredentialsStorage.StoreOperatorCredentials(appContext, newCreds);
			startWisprLogon();
			updSrv.ShowToast(appContext, appContext.getString(R.string.wisprCredentialsStored));
			updSrv.ShowNotification(appContext, appContext.getString(R.string.wisprCredentialsStored), R.drawable.icon_message);
		} catch (Exception e)    {
			if (ESLog.on) Log.e("EasySmart", "" + e.getMessage());
			updSrv.ShowToast(appContext, appContext.getResources().getString(R.string.wisprCredentialsError));
			updSrv.ShowNotification(appContext, appContext.getString(R.string.wisprCredentialsError), R.drawable.icon_message);
		}
	}

	public void setWifiManagerWrapper(WifiManagerWrapper wifiManagerWrapper) {
		this.wifiManagerWrapper = wifiManagerWrapper;
	}

	public WifiManagerWrapper getWifiManagerWrapper() {
		return wifiManagerWrapper;
	}
}
