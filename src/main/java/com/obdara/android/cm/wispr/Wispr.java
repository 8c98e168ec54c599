/*
 * Drives a WISPr hotspot login for the current SSID, keeping progress in the shared
 * wisprData.wisprStatus and announcing each change with an ACTION_WISPR_STATUS_CHANGED broadcast.
 * wisprCheck probes with WisprConnectionChecker, WisprReplyHandler maps the probe to an internal
 * result code, and a redirect result repeats the probe with the redirect-following client. When a
 * login page is found and the "wispr" config item is set, it picks stored credentials and calls
 * doWisprLogin, which parses the page, sends the login and polls while code 201 comes back.
 * Missing or rejected credentials open WisprUi to ask the user for new ones.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.WisprData;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;

public class Wispr {

	private static final String TAG = "EasySmart";
	private Context context = null;

	/**
	 * Internal result codes passed between WisprReplyHandler, doWisprLogin and wisprCheck;
	 * wisprCheck itself only returns a boolean.
	 */
	private static final int WISPR_CHECK_COMPLETE = 1;
	private static final int DO_IT_AGAIN_WITH_REDIRECT_ON = 2;
	private static final int GO_ON_WITH_LOGIN = 3;
	private static final int WISPR_ERROR_TRY_AGAIN = 4;
	private static final int AUTHENTICATION_FAILED = 5;

	public WisprData wisprData = null;

	public Wispr(Context cntxt, WisprData data) {
		context = cntxt;
		wisprData = data;
	}

	/**
	 * The toast is shown by UpdaterService through an intent action, not from this class.
	 */
	public void ShowToast(String message) {
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_SHOW_TOAST");
		updateservice.putExtra("message", message);
		context.startService(updateservice);
	}

	/**
	 * Returns false only when the first login attempt ends with WISPR_ERROR_TRY_AGAIN; every other
	 * path, including a failed second attempt, returns true.
	 */
	public boolean wisprCheck() {
		if (ESLog.on) {
			Log.i(TAG, "New ssid " + wisprData.wisprStatus.ssid + "  |||||");
		}

		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		HttpClient httpclient;		
		int ret;
		WisprConnectionChecker check;		
		
		// The first probe does not follow redirects, so a 301 or 302 from a captive portal shows
		// up as redirectDetected.
		httpclient = wisprData.httpClientNoRedirect;

		check = new WisprConnectionChecker(httpclient);

		ret = WisprReplyHandler(check);

		// A probe error (bad HTTP status or an IOException) stops here without touching the status
		// state.
		if (check.error == true) {
			if (ESLog.on) {
				Log.i(TAG, "check.error");
			}
			return true;
		}

		if (check.httpConnectionAvailable) {
			if (ESLog.on) {
				Log.i(TAG, "httpConnectionAvailable");
			}
		} else {
			if (ESLog.on) {
				Log.i(TAG, " not httpConnectionAvailable");
			}
		}

		if (ret == DO_IT_AGAIN_WITH_REDIRECT_ON) {
			if (ESLog.on)
				Log.i(TAG, "DO_IT_AGAIN_WITH_REDIRECT_ON  ");
			httpclient = wisprData.httpClientRedirect;
			check = new WisprConnectionChecker(httpclient);

			ret = WisprReplyHandler(check);
			if (ESLog.on) {
				Log.i(TAG, "DO_IT_AGAIN_WITH_REDIRECT_ON ret = " + ret
						+ "state = " + wisprData.wisprStatus.state);
			}
		}

		// Login only runs for a detected login page and when the "wispr" config item is true;
		// every other case goes to the EULA branch below.
		if (ret == GO_ON_WITH_LOGIN && confParse.itemBoolean("wispr")) {
			UsernamePasswordCredentials credentials = null;

			// Operator networks prefer temporary operator credentials and fall back to stored
			// ones; doWisprLogin promotes the temporary ones to stored after a successful login.
			if (wisprData.wisprStatus.operator == true) {

				credentials = WisprCredentialsStorage
						.OperatorTempCredentials(context);

				if (credentials == null) {
					credentials = WisprCredentialsStorage
							.OperatorCredentials(context);
				}
			} else {
				credentials = WisprCredentialsStorage.Credentials(context,
						wisprData.wisprStatus.ssid);
			}

			if (credentials == null) {
				wisprData.wisprStatus.state = WisprStatus.NOCREDENTIALS;
				wisprData.wisprStatus.errorMessage = "No WISPr credentials found";
				if (ESLog.on) {
					Log.i(TAG, "No WISPr credentials found ");
				}
				// ask the user for credentials for this network
				Intent intnt = new Intent();
				intnt.setClass(context, WisprUi.class);
				intnt.putExtra("DialogRequired",
						"SendEnterCancel");
				intnt.putExtra("SSID_FOR_CRED_REQUEST",
						wisprData.wisprStatus.ssid);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
				// activity.
				intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intnt);
				return true;
			}

			String loginString = "";

			// The login string is a template: with "%USID%@realm" and user "user1" the name sent
			// is "user1@realm"; without the placeholder the bare user name is sent.
			if (wisprData.wisprStatus.loginString.contains("%USID%") == true) {
				loginString = wisprData.wisprStatus.loginString
						.replace("%USID%", credentials.getUserName());
			} else {
				loginString = credentials.getUserName();
			}

			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
					loginString.trim(), credentials.getPassword());
			httpclient = wisprData.httpClientNoRedirect;

			ret = doWisprLogin(check, cred, wisprData.wisprStatus.ssid,
					httpclient);
			if (ESLog.on) {
				Log.i(TAG, "dowisprlogin ret " + ret);
			}

			// A redirect reported by the login handler triggers one re-probe with the redirect
			// client, and a second login only if that probe finds a login page; its result then
			// reaches the AUTHENTICATION_FAILED check.
			if (ret == DO_IT_AGAIN_WITH_REDIRECT_ON) {
				check = new WisprConnectionChecker(wisprData.httpClientRedirect);
				ret = WisprReplyHandler(check);
				if (ret == GO_ON_WITH_LOGIN)
					ret = doWisprLogin(check, cred, wisprData.wisprStatus.ssid,
							wisprData.httpClientRedirect);

			} else if (ret == WISPR_ERROR_TRY_AGAIN) {
				if (ESLog.on) {
					Log.e(TAG, "WISPr login error, try again later");
				}
				return false;
			}
		} else {
			// An error here can only come from the redirect re-probe, since an error in the first
			// probe returned earlier; the browser opens when there is neither an error nor
			// internet, or when the certificate check failed.
			if (confParse.itemBoolean("ap_eula") == true) {
				if ((check.error || check.httpConnectionAvailable)
						&& !check.CertificateMissing())
				{
					if (ESLog.on) {
						Log.i(TAG, "wisprcheck FALSE");
					}
					
				} else {
					if (ESLog.on) {
						Log.i(TAG, "WISPR_CHECK_COMPLETE state = "
								+ wisprData.wisprStatus.state);
					}
					
					Intent updateservice = new Intent(context,
							UpdaterService.class);
					updateservice.setAction("com.obdara.cm.ACTION_OPEN_BROWSER");
					context.startService(updateservice);

					return true;
				}
			}
		}

		// Stored credentials for this SSID are removed so the next attempt cannot reuse rejected
		// ones, and the user is prompted again.
		if (ret == AUTHENTICATION_FAILED) {
			WisprCredentialsStorage.RemoveCredentials(context,
					wisprData.wisprStatus.ssid);
			wisprData.wisprStatus.state = WisprStatus.ERROR;
			wisprData.wisprStatus.errorMessage = "WISPr credentials not accepted";
			Intent intnt = new Intent();
			intnt.setClass(context, WisprUi.class);
			intnt.putExtra("DialogRequired",
					"SendEnterCancel");
			intnt.putExtra("SSID_FOR_CRED_REQUEST",
					wisprData.wisprStatus.ssid);
			intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intnt);

			Intent intent = new Intent("com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
			context.sendBroadcast(intent);

			return true;
		} else
			return true;

	}

	/**
	 * Checks in priority order: reachable internet sets CONNECTED, a login page sets LOGGING, a
	 * redirect asks for a retry; anything else returns WISPR_CHECK_COMPLETE without changing
	 * state. A 301/302 whose body carries the marker therefore counts as connected.
	 */
	private int WisprReplyHandler(WisprConnectionChecker check) {
		int ret = WISPR_CHECK_COMPLETE;

		if (check.httpConnectionAvailable) {
			if (ESLog.on) {
				Log.i(TAG, "Http connection possible ");
			}
			wisprData.wisprStatus.state = WisprStatus.CONNECTED;

			Intent intent = new Intent(
					"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
			context.sendBroadcast(intent);

		} else if (check.wisprDetected) {
			if (ESLog.on) {
				Log.i(TAG, "WISPr detected");
			}
			wisprData.wisprStatus.state = WisprStatus.LOGGING;

			Intent intent = new Intent(
					"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
			context.sendBroadcast(intent);

			return GO_ON_WITH_LOGIN;
		} else if (check.redirectDetected) {
			if (ESLog.on) {
				Log.i(TAG, "check.redirectDetected ");
			}
			return DO_IT_AGAIN_WITH_REDIRECT_ON;

		}
		return ret;

	}

	/**
	 * ret stays WISPR_ERROR_TRY_AGAIN when the handler returns no data or polling runs out.
	 */
	private int doWisprLogin(WisprConnectionChecker check,
			UsernamePasswordCredentials cred, String wlanSsid,
			HttpClient httpclient) {
		int ret = WISPR_ERROR_TRY_AGAIN;
		String dataAsString = check.getDataAsString();

		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

		// With wispr_debug set, the raw login page is appended to a file on external storage after
		// a timestamp separator.
		if (confParse.itemBoolean("wispr_debug")) {
			try {
				FileWriter filewriter = new FileWriter(new File(
						"/sdcard/wisprdata.txt"), true);
				String m = "\n\r\n\r------------------- "
						+ new Date(System.currentTimeMillis())
						+ " ------------------------\n\r\n\r";
				filewriter.append(m);
				filewriter.append(dataAsString);
				filewriter.flush();
				filewriter.close();
			} catch (IOException e) {
				if (ESLog.on) {
					Log.e(TAG, "Error adding wispr data to file: "
							+ e.getMessage());
				}
			}
		}

		// The login page body saved by the probe is parsed, and the factory's handler sends the
		// login with the given client and credentials.
		WisprParser parse = new WisprParser(dataAsString);
		parse.parseResponse();

		WisprLoginHandler handler = WisprLoginHandlerFactory
				.getWisprLoginHandler(httpclient, parse.getWisprData(), cred,
						false, context);

		WisprParserData data = handler.getWisprData();
		if (data != null) {
			if (ESLog.on) {
				Log.i(TAG, "Wispr login response: " + data.getResponseCode()
						+ " " + data.getReplyMessage());
			}

			if (data.getResponseCode() == 201) {
				if (ESLog.on) {
					Log.i(TAG, "authentication pending, polling ");
				}
				// iter counts polls; after the sixth poll iter is 6, and a reply still at 201
				// returns WISPR_ERROR_TRY_AGAIN, so at most six polls run.
				int iter = 0;
				while (data.getResponseCode() == 201) {
					WisprParserData newdata = pollResponse(data, httpclient);
					if (ESLog.on) {
						Log.i(TAG, "authentication pending, polling ");
					}
					if (newdata != null) {
						data = newdata;
					} else {
						// keep the login host, take the path from the results URL
						String loginresurl = data.getLoginResultsURL();
						int addressEnd = loginresurl.indexOf("/", loginresurl
								.indexOf("//") + 2);
						String loginurl = parse.getWisprData().getLoginURL();
						int laddressEnd = loginurl.indexOf("/", loginurl
								.indexOf("//") + 2);
						String newurl = loginurl.substring(0, laddressEnd)
								+ loginresurl.substring(addressEnd);
						data.setLoginResultsURL(newurl);
						if (ESLog.on) {
							Log.i(TAG, " results url retranslate " + newurl);
						}
					}

					iter++;
					if (iter > 5 && data.getResponseCode() == 201) {
						return WISPR_ERROR_TRY_AGAIN;
					}

				}

				if (ESLog.on) {
					Log.i(TAG, "out of poll  " + data.getResponseCode());
				}
			}

			// On code 50 the logout URL and SSID are kept; temporary operator credentials are
			// promoted only for operator networks, but are cleared in every case.
			if (data.getResponseCode() == 50) {
				if (ESLog.on) {
					Log.i(TAG, "Wispr login success");
				}
				ShowToast("WISPr login succesfull " + wlanSsid);
				wisprData.wisprStatus.state = WisprStatus.LOGGED;
				wisprData.wisprStatus.logoutUrl = data.getLogoutURL();
				wisprData.wisprStatus.loggedInlogoutUrl = wisprData.wisprStatus.logoutUrl;
				wisprData.wisprStatus.loggedInSsid = wlanSsid;
				ret = WISPR_CHECK_COMPLETE;

				Intent intent = new Intent(
						"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
				context.sendBroadcast(intent);

				UsernamePasswordCredentials tempOperatorCredentials = WisprCredentialsStorage
						.OperatorTempCredentials(context);
				if (wisprData.wisprStatus.operator && tempOperatorCredentials != null) {
					WisprCredentialsStorage.StoreOperatorCredentials(context,
							tempOperatorCredentials);
				}
				WisprCredentialsStorage.ClearOperatorTempCredentials(context);

			} else if (data.getResponseCode() == -1) {
				if (handler.redirected()) {
					ret = DO_IT_AGAIN_WITH_REDIRECT_ON;
				} else {
					WisprConnectionChecker recheck = new WisprConnectionChecker(
							httpclient);
					if (recheck.httpConnectionAvailable) {
						if (ESLog.on) {
							Log.i(TAG, "Wispr login success");
						}
						ShowToast("WISPr login succesfull " + wlanSsid);
						wisprData.wisprStatus.state = WisprStatus.LOGGED;

						Intent intent = new Intent(
								"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
						context.sendBroadcast(intent);

					} else {
						String msg = "WISPr login failed: " + wlanSsid;
						ShowToast(msg);
						wisprData.wisprStatus.state = WisprStatus.ERROR;

						Intent intent = new Intent(
								"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
						context.sendBroadcast(intent);

					}
					ret = WISPR_CHECK_COMPLETE;
				}

			} else {

				// Only message type 140 or 120 with code 100 yields AUTHENTICATION_FAILED, which
				// makes wisprCheck drop the credentials; other codes set ERROR but keep them.
				if ((data.getMessageType() == 140 || data.getMessageType() == 120)
						&& (data.getResponseCode() == 100)) {
					String msg = "WISPr authentication failed: " + wlanSsid
							+ "\n" + data.getReplyMessage();
					ShowToast(msg);

					wisprData.wisprStatus.state = WisprStatus.ERROR;
					wisprData.wisprStatus.errorMessage = data.getReplyMessage();
					ret = AUTHENTICATION_FAILED;

					Intent intent = new Intent(
							"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
					context.sendBroadcast(intent);

				} else {
					String msg = "WISPr login failed: " + wlanSsid + "\n"
							+ data.getReplyMessage();
					ShowToast(msg);

					wisprData.wisprStatus.state = WisprStatus.ERROR;
					wisprData.wisprStatus.errorMessage = data.getReplyMessage();
					ret = WISPR_CHECK_COMPLETE;

					Intent intent = new Intent(
							"com.obdara.cm.ACTION_WISPR_STATUS_CHANGED");
					context.sendBroadcast(intent);
				}
			}
		}
		return ret;

	}

	/**
	 * Sends one results request with no credentials; a 201 reply with a delay blocks the calling
	 * thread for that many seconds (3 gives 3000 ms) before the next poll. Returns null when the
	 * handler gets no data.
	 */
	private WisprParserData pollResponse(WisprParserData data,
			HttpClient httpclient) {

		WisprLoginHandlerDefault handler = new WisprLoginHandlerDefault(
				httpclient, data, null, true, context);
		WisprParserData resdata = handler.getWisprData();
		if (resdata != null) {
			if (ESLog.on) {
				Log.i(TAG, "login results poll response code  "
						+ resdata.getResponseCode());
			}
			if (resdata.getResponseCode() == 201) {
				int delay = resdata.getDelay();
				if (ESLog.on) {
					Log.i(TAG, "results delay  " + delay);
				}
				if (delay != -1) {
					SystemClock.sleep(delay * 1000);
				}

			}
		} else {
			if (ESLog.on) {
				Log.i(TAG, "resdata == null");
			}
		}
		return resdata;
	}

}
