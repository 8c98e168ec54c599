/*
 * Listens to telephony callbacks and mirrors what they report into the shared Props store: GSM
 * signal and bars, operator names, roaming state and mobile data state. When the config enables
 * it, a long weak signal or a cell change leads to a WLAN scan through the service's offload
 * object, as does entering roaming. A roaming warning is started as an UpdaterService action at
 * most once per network code, which is remembered in the default SharedPreferences until roaming
 * ends.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.util.List;

/**
 * The Class PhoneListener.
 */
public class PhoneListener extends PhoneStateListener {
	/**
	 * The props.
	 */
	private Props props = null;

	private Context context = null;

	/**
	 * May be null; then the signal checks are skipped and enableWifi does nothing.
	 */
	private UpdaterService service = null;

	/**
	 * Instantiates a new phone listener.
	 * 
	 * @param p
	 *            the p
	 */
	PhoneListener(Props p, Context ctx, UpdaterService s) {
		this.props = p;
		this.context = ctx;
		this.service = s;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.telephony.PhoneStateListener#onSignalStrengthsChanged(android
	 * .telephony.SignalStrength)
	 */
	@Override
	public void onSignalStrengthsChanged(SignalStrength ss) {
		// get signal strength values
		// default values, overridden by the config
		int gsm_ss_low = 9;
		int wan_limit_time = 30;

		int gsm_ss = ss.getGsmSignalStrength();
		// Valid GSM readings run from 0 to 31 and 99 means unknown, so anything above 31 is stored
		// as 0.
		if (gsm_ss > 31) {
			gsm_ss = 0; // measure is invalid
		}

		// Example: 0 gives 1 bar, 12 gives 3, 31 gives 6, which is capped at 5.
		int gsm_bar = gsm_ss / 6 + 1;
		if (gsm_bar > 5) {
			gsm_bar = 5;
		}

		// for later on
		long current_time = System.currentTimeMillis();

		// check if signal is to low
		if (service != null) {

			ConfigXmlParser cfg = ConfigXmlParser.getConfigXmlParser(context);
			if (cfg != null) {
				boolean enableWlan = cfg.itemBoolean("enable_wifi_wan_low");
				if (enableWlan) {
					gsm_ss_low = cfg.itemInt("enable_wifi_wan_db", 9);
					String gsm_low_start = props.get("gsm_ss");

					long time = current_time;
					int ss_last = -1;

					try {
						// On the first callback nothing is stored yet, parsing fails, and time
						// stays at now, so the low-signal timer starts fresh.
						ss_last = Integer.parseInt(gsm_low_start);
						time = Long.parseLong(props.get("gsm_low_time"));
					} catch (Exception e) {
					}

					// check if cell has changed (lac + cid)
					// if yes, and if time is over, scan wlan
					boolean scan_cell = false;
					if (cfg.itemBoolean("enable_wifi_wan_location", true)) {
						scan_cell = true;

						TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						if (tel != null) {
							CellLocation l = tel.getCellLocation();
							if (l instanceof GsmCellLocation) {
								GsmCellLocation gsm_cell = (GsmCellLocation) l;

								int lac = gsm_cell.getLac();
								int cid = gsm_cell.getCid();
								int ex_lac = props.getint("gsm_lac");
								int ex_cid = props.getint("gsm_cid");

								// A stored 0 counts as no previous cell, so scan_cell stays true;
								// only an unchanged, known lac and cid clears it.
								if (ex_lac != 0 && ex_cid != 0 && ex_lac == lac && ex_cid == cid) {
									scan_cell = false;
								}

								props.put("gsm_lac", lac);
								props.put("gsm_cid", cid);
							}
						}
					}

					// The timer restarts only while the signal is at or above the threshold and
					// the cell is unchanged; a weak signal or a new cell lets it keep running.
					if (gsm_ss >= gsm_ss_low && !scan_cell) {
						time = current_time;
					}

					// The config value is in seconds and must be strictly exceeded: with the
					// default 30, a gap of 30001 ms since the timer started triggers a scan, and
					// the timer then restarts so the next scan waits a full period.
					wan_limit_time = cfg.itemInt("enable_wifi_wan_time", 30);
					// if full timer has passed, scan new check time and scan
					if (current_time - time > wan_limit_time * 1000) {
						enableWifi("low signal enable wifi");
						time = current_time;
					}
					props.put("gsm_low_time", "" + time);
				}
			}
		}
		props.put("gsm_ss", gsm_ss);
		props.put("gsm_bar", Integer.toString(gsm_bar));
		props.put("gsm_is", ss.isGsm());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.telephony.PhoneStateListener#onServiceStateChanged(android.telephony
	 * .ServiceState)
	 */
	@Override
	public void onServiceStateChanged(ServiceState ss) {
		props.put("operator", ss.getOperatorAlphaLong());
		props.put("operator_short", ss.getOperatorAlphaShort());
		props.put("operator_numeric", ss.getOperatorNumeric());

		// detect if roaming or not
		final boolean roaming = ss.getRoaming();
		final String networkOperator = ss.getOperatorNumeric();
		ConfigXmlParser configXmlParser = ConfigXmlParser.getConfigXmlParser(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		String mncWarningAlredyShowed = prefs.getString(GlobalDefinitions.SP_ROAMING_WARNING_MNC, "");

		// Clearing the stored code once off roaming lets the same network warn again on the next
		// roaming.
		if (!roaming && mncWarningAlredyShowed.length() > 0) {
			editor.remove(GlobalDefinitions.SP_ROAMING_WARNING_MNC).commit();
		}

		if (null != configXmlParser) {
			List<String> mncsRoamingWarningSkipped = configXmlParser.itemListString("mncsRoamingWarningSkipped");
			// Stays -1 if the setting cannot be read, which passes the != 0 test below.
			int dataRoaming = -1;
			try {
				dataRoaming = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING);
			} catch (Exception ex) {
				if(ESLog.on) Log.d(GlobalDefinitions.TAG, ex.getMessage());
			}

			// substring(3) drops the three-digit country code, leaving the network code; for
			// "12345" that is "45", which must differ from the last warned value and be absent
			// from the skip list.
			if (dataRoaming != 0 && roaming && null != networkOperator
					&& (!(networkOperator.substring(3).equals(mncWarningAlredyShowed)))
					&& (null == networkOperator || null == mncsRoamingWarningSkipped || !mncsRoamingWarningSkipped
							.contains(networkOperator.substring(3)))) {
				// Stored before the service starts, so later callbacks on the same network see it
				// and do not warn again.
				editor.putString(GlobalDefinitions.SP_ROAMING_WARNING_MNC, networkOperator.substring(3));
				editor.commit();

				Intent updateservice = new Intent(context, UpdaterService.class);
				updateservice.setAction(GlobalDefinitions.ACTION_SHOW_ROAMING_TOAST);
				context.startService(updateservice);
			}

			if (roaming) {
				// Fires only on the change into roaming; parseBoolean(null) is false, so the first
				// callback while roaming counts as that change.
				if (!Boolean.parseBoolean(props.get("roaming"))) {
					if (configXmlParser.itemBoolean("roaming_wifi")) {
						enableWifi("Roaming enable wlan");
					}
				}
			}
		}
		// Written after the check above, which must see the previous value.
		props.put("roaming", roaming);
	}

	/**
	 * Requests a WLAN scan through the service's offload object and logs the reason.
	 */
	private void enableWifi(String reason) {
		if (null != service) {
			if(ESLog.on) Log.i(GlobalDefinitions.TAG, reason);
			service.offload.doWlanScan();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.telephony.PhoneStateListener#onDataConnectionStateChanged(
	 * int)
	 */
	@Override
	public void onDataConnectionStateChanged(int state) {

		super.onDataConnectionStateChanged(state);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.telephony.PhoneStateListener#onDataConnectionStateChanged(
	 * int, int)
	 */
	@Override
	public void onDataConnectionStateChanged(int state, int networktype) {
		super.onDataConnectionStateChanged(state, networktype);

		String t = "unknown";
		// Any network type not listed maps to "unknown".
		switch (networktype) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			t = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			t = "gprs";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			t = "edge";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			t = "umts";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			t = "cdma";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			t = "evdo";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			t = "evdoa";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			t = "1xrtt";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			t = "hsdpa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			t = "hsupa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			t = "hspa";
			break;
		default:
			t = "unknown";
			break;
		}

		props.put("mobiledatastate", state);
		props.put("mobiledataconnected", state == TelephonyManager.DATA_CONNECTED);
		props.put("networktype", t);
	}
}
