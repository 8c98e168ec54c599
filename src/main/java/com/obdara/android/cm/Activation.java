/*
 * Checks activation in the background. run() wakes every 20 seconds, or two hours after a failed
 * request, and while a network is connected calls checkActivation() at most once per four hours
 * until it succeeds. checkActivation() builds a key and a query from the product id, carrier code,
 * subscriber and device ids, a GUID made from the Android id and the Wi-Fi MAC. It answers from an
 * encrypted SharedPreferences entry under that key when activation is stored or the failure limit
 * is reached; otherwise it asks the activation URL and stores true or a failure count. Each result
 * is broadcast on ACTION_CHECK_ACTIVATION, and 20 failures clear status and show the failure
 * dialog or broadcast a stop.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.emsc.EMSClient;
import com.obdara.android.cm.wispr.credentials.WisprCrypto;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Activation implements Runnable {
	private static final String TAG = "EasySmart";
	private Context context;
	private TelephonyManager telephonymanager;
	private WifiManager wifimanager;
	private ConnectivityManager connectivitymanager;
	private long activationDelay;
	/**
	 * Time of the last check that did not activate. While it is 0, run checks at once and
	 * checkActivation skips the attempt limit.
	 */
	private long activationchecktime= 0;
	private static final int ACTIVATION_ATTEMPTS_ALLOWED = 20;
	private boolean status;
	private long trialPeriodDaysMills = 0;

	public Activation(Context ctx, TelephonyManager telephonymanager, WifiManager wifimanager, ConnectivityManager connectivitymanager) {
		status = true;
		context = ctx;
		this.telephonymanager = telephonymanager;
		this.wifimanager = wifimanager;
		this.connectivitymanager = connectivitymanager;
		
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		// Minutes take precedence over days. trial_period_minutes 30 gives 1,800,000 ms; otherwise
		// trial_period_days 7 gives 604,800,000 ms. With both 0 there is no trial.
		trialPeriodDaysMills = 60L * 1000L * confParse.itemInt("trial_period_minutes", 0); 
		if (trialPeriodDaysMills == 0) {
			trialPeriodDaysMills = 24L * 60L * 60L * 1000L * confParse.itemInt("trial_period_days", 0); 
			
		}

	}

	public boolean getActivationStatus() {
		return status;
	}

	@Override
	public void run() {
		while (true) {
			// Reset on every pass because a failed request raises activationDelay to two hours,
			// which the sleep below then uses once.
			activationDelay = 20 * 1000; // 20sec
			NetworkInfo ni = null;
			if (connectivitymanager != null)
				ni = connectivitymanager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				if (System.currentTimeMillis() - activationchecktime > 4 * 60 * 60 * 1000) { // 4 hours
					if (checkActivation()) {
						return;
					}
					// Success returns above, so this stamp is only set after a check that did not
					// activate.
					activationchecktime = System.currentTimeMillis(); 
				}
			}
			try {
				Thread.sleep(activationDelay);
			} catch (InterruptedException e) {
				// Interrupting the thread is how polling stops.
				break;
			}
		}
	}

	public synchronized boolean checkActivation() {
		// The same intent is broadcast first with only the time, and again later with a status
		// extra.
		Intent intent = new Intent("com.obdara.cm.ACTION_CHECK_ACTIVATION");
		intent.putExtra("time", System.currentTimeMillis());
		context.sendBroadcast(intent);
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		WisprCrypto wc = null;
		try {
			wc = new WisprCrypto();
		}
		catch (Exception e) {
			if (ESLog.on) Log.e(TAG, "Could not initialise Crypto lib" + e.getMessage());
			// Reports failure without storing anything or touching the failure count.
			intent.putExtra("status", false);
			context.sendBroadcast(intent);
			return false;
		}

		String pid = "ES";
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

		if (context.getString(R.string.pid).length() > 0){
			pid = context.getString(R.string.pid);
		}else if (confParse.itemString("pid", null) != null){   
			pid = confParse.itemString("pid");
		}

		Configuration cfg = null;
		cfg = context.getResources().getConfiguration();

		String cid = "0-0";
		String key = null;

		if (cfg != null) {
			// Mobile country code and mobile network code
			cid = cfg.mcc + "-" + cfg.mnc;
			String mccMnc = "" + cfg.mcc + cfg.mnc;

			String activationTime = settings.getString("at", null);
			long atTime = System.currentTimeMillis();
			// The first time is saved encrypted under at, so the trial runs from the check that
			// stored it.
			if (activationTime != null) {
				try {
					atTime = Long.parseLong(wc.DecryptString(activationTime));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}	
			else {
				try {
					editor.putString("at", wc.EncryptString(String.valueOf(atTime)));
				} catch (Exception e) {}
				editor.commit();
			}
			// The _trial suffix becomes part of the preferences key built below, so trial and full
			// activation results live under different keys.
			if ((System.currentTimeMillis() - atTime) < trialPeriodDaysMills)
				pid += "_trial";


		}

		// Carrier id precedence: the string resource, then config cid, else the mcc-mnc pair such
		// as 310-260.
		if (context.getString(R.string.cid).length() > 0){
			cid = context.getString(R.string.cid);
		}else if (confParse.itemString("cid", null) != null){
			cid = confParse.itemString("cid");
		}
		String urlParams = "pid=" + pid+"&cid="+cid;

		if (telephonymanager != null) {
			String imsi = telephonymanager.getSubscriberId();
			String imei = telephonymanager.getDeviceId();
			// Null ids concatenate as the text null, so whenever a telephony manager exists the
			// key is non-null and the MAC fallback below is skipped.
			key = imsi + " " + imei;
			if (imsi != null)
				urlParams = urlParams +"&imsi=" + imsi;
			if (imei != null) {
				boolean meid = false;
				// Short ids are right-padded to 14 characters and sent as meid, so 12345678
				// becomes 12345678000000. Longer ids have their first two characters read as hex:
				// a 14-character id starting A1 (161 ≥ 160) or 99 is an meid, and a 15-digit id
				// starting 35 is an imei.
				if (imei.length() < 14) {
					char[] fill = new char[14 - imei.length()];
					Arrays.fill(fill, '0');
					String pad = new String(fill);
					imei += pad;
					meid = true;
				} else {
					// MEID
					int xA0 = Integer.parseInt("A0", 16); // 160
					int firstTwoDigits = Integer.parseInt(imei.substring(0, 2), 16);
					if (imei.length() == 14 && (firstTwoDigits >= xA0 || imei.substring(0,2).equalsIgnoreCase("99")))
						meid = true;
				} 


				if (meid) 
					urlParams = urlParams +"&meid=" + imei;
				else 				
					urlParams = urlParams +"&imei=" + imei;
			}
		}
		// Calculate GUID based on Android id
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		android_id = Utils.addLeadingZero(android_id, 16); 
		// Cuts at 8 and 12, so 0123456789abcdef gives 01234567-89ab-cdef-FFFF-FFFFFFFFFFFF.
		String guid = android_id.substring(0,8) + "-" + android_id.substring(8,12) + "-" + android_id.substring(12) + "-FFFF-FFFFFFFFFFFF";


		urlParams = urlParams + "&guid=" + guid; 


		String macaddr = null;
		if (wifimanager != null) {
			WifiInfo info = wifimanager.getConnectionInfo();
			if (info != null) {
				macaddr = info.getMacAddress();
				if (key == null) {
					key = macaddr; 
				}

				if (macaddr != null) {
					urlParams = urlParams +"&mac=" + macaddr;
				}
			}
		}
		// For example ES_trial 310-260 <imsi> <imei>; the value stored under it is encrypted true
		// or a decimal failure count.
		key = pid +" " + cid + " " + key;


		int failedCnt = 0;
		String activated = settings.getString(key, null);
		if (activated != null) {
			String status = null;
			try {
				status = wc.DecryptString(activated);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			if ("true".equals(status)) {
				intent.putExtra("status", true);
				context.sendBroadcast(intent);
				return true;
			} else{	
				try{
					// A value that is neither true nor a number, including null from failed
					// decryption, throws here and leaves the count at 0.
					failedCnt = Integer.parseInt(status);
					if (failedCnt >= ACTIVATION_ATTEMPTS_ALLOWED && activationchecktime > 0) { // the limit is not enforced on the first check
						intent.putExtra("status", false);
						context.sendBroadcast(intent);
						showActivationFailedPopup();
						return false;
					}		
				}catch(RuntimeException e){
					if (ESLog.on) Log.e(TAG, "Error parsing failed count: " + e.getMessage());
				}
			}			
		}

		String url = context.getString(R.string.activationUrl)+urlParams;     
		if (ESLog.on) Log.i(TAG, "Activation URL: " + url);
		String s = null;
		String res = "";
		try {
			HttpClient client = EMSClient.getHttpClient(false);
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = client.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();  
			if (resEntityGet != null) {  
				s = EntityUtils.toString(resEntityGet);
			}
			if (ESLog.on) Log.i(TAG, "Activation reply: " + s);

			if (s.toUpperCase().startsWith("ACK")) {
				res = "true";
			} else if (s.toUpperCase().startsWith("NACK")) {
				// A count far above 20, so the popup below runs on this same check.
				failedCnt = 1073741823;				
				res = "" + failedCnt;
			} else {
				// activation status missing in the reply, try again later
				activationDelay = 2 * 60 * 60 * 1000;  // 2hours
				// An unrecognised reply counts as one more failure and makes run wait two hours
				// before its next pass.
				res = "" + (failedCnt + 1);
			}
		}catch (IOException e) {
			if (ESLog.on) Log.w(TAG, "IOException: " + e.getMessage() + ". Increasing failed attempts counter");
			activationDelay = 2 * 60 * 60 * 1000;  // 2hours
			res = "" + (failedCnt + 1);
		} catch(Throwable t) {
			if (ESLog.on) Log.w(TAG, ""+t.getMessage());	
		}
		try {
			editor.putString(key, wc.EncryptString(res));
		} catch (Exception e1) {
			if (ESLog.on) Log.w(TAG, "" + e1.getMessage());	
		}
		editor.commit();
		intent.putExtra("status", "true".equals(res));
		context.sendBroadcast(intent);

		// failedCnt is not incremented for ordinary failures. With 19 stored, a failure stores 20
		// without the popup, and the next check from run stops at the limit above.
		if (failedCnt >= ACTIVATION_ATTEMPTS_ALLOWED) {
			if (ESLog.on) Log.w(TAG, "too many activation failures");
			showActivationFailedPopup();
		}
		return "true".equals(res);
	}
	private void showActivationFailedPopup() {
		if (ESLog.on) Log.w(TAG, "Activation attempts limit reached. Exiting app");
		// getActivationStatus reports false from now on. The config flag activationfaileddialog
		// defaults to true; false sends the stop broadcast instead of the dialog, which is started
		// with FLAG_ACTIVITY_NEW_TASK so a non-Activity context can launch it.
		status = false;
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		boolean soldLocal = confParse.itemBoolean("activationfaileddialog", true);
		if (soldLocal)
			context.startActivity(new Intent(context, ActivationFailedDialog.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		else {
			Intent intent = new Intent("com.obdara.cm.ACTION_STOP_ES");
			context.sendBroadcast(intent);				
		} 
	}
}
