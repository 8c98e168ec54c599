package com.obdara.android.cm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.obdara.android.cm.ssidmgr.SsidDb;
import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import host.AndroidHost;

import java.util.Arrays;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** What the Wi-Fi, cell, WISPr and toast tests set up on the host, and what they read back. */
class Scene {

	static WifiManager wifi(Context c) {
		return (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}

	/** The phone saw these networks on three evenings before: the SSID history an offer needs. */
	static void seenBefore(Context c, String... ssids) {
		new SsidDb(c).open().close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(AndroidHost.DATA_DIR + "/databases/aps.db", null, 0);
		for (String ssid : ssids) {
			db.execSQL("insert into ssidlist values (?, 0, 3, 3, 0, 0, 0, 0, 0, 0, 0, '', '', 1)", new Object[] { ssid });
		}
		db.close();
	}

	static ScanResult net(String ssid, String capabilities) {
		return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", capabilities, -50, 2412);
	}

	/** The phone moves to this GSM cell; the app's cell listener hears it at once. */
	static void moveToGsmCell(AndroidHost host, int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
	}

	/** A scan finds these networks; an offer comes 5 s after the results. */
	static void scan(AndroidHost host, ScanResult... results) {
		shadowOf(wifi(host.app)).setScanResults(Arrays.asList(results));
		host.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		host.run(6000);
	}

	/** Starts the app with this config and joins the hotspot "Hotspot", for which these credentials are stored; waits for the login. */
	static IUpdaterService loggedOnToHotspot(AndroidHost host, String config, String user, String password) throws Exception {
		host.config(config);
		host.start();
		WisprCredentialsStorage.StoreCredentials(host.app, "Hotspot", new UsernamePasswordCredentials(user, password));
		IUpdaterService binder = IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class));
		host.connectWifi("Hotspot", 3);
		WisprStatus status = binder.getWisprStatus();
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		return binder;
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}
}
