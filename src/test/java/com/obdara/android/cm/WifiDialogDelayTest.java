/*
 * Checks the two buttons of the Wi-Fi offer dialog. The first offer has only Remind, and pressing
 * it holds back offers for new networks until a time stored in the "WifiDialogDelay" preference.
 * Once that time has passed, the next offer shows the delay text and a second button, and pressing
 * that button stops later offers. Four SSIDs are seeded so that each scan finds a known network
 * not offered before.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiDialogDelayTest {

	private static long offers(AndroidHost host) {
		// Counts only offers still open; a dialog that is finishing is left out.
		return host.activities.stream().filter(a -> a instanceof WifiListDialog && !a.isFinishing()).count();
	}

	/** Remind holds the next offer back for a week; from the second offer on, Never ends them. */
	@Test
	public void remindDelaysTheNextOfferAndNeverStopsThem() {
		AndroidHost host = new AndroidHost();
		host.start();
		Scene.seenBefore(host.app, "Cafe", "Hotel", "Station", "Airport");
		Scene.scan(host, Scene.net("Cafe", "[ESS]"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		Button later = (Button) alert.findViewById(R.id.button1);
		assertEquals(host.app.getString(R.string.text_wifi_remind), later.getText().toString());
		// The first offer has no second button, so Never cannot be pressed yet.
		assertEquals(View.GONE, alert.findViewById(R.id.button2).getVisibility());
		later.performClick();
		host.run(0);
		assertEquals(0, offers(host));

		Scene.scan(host, Scene.net("Hotel", "[ESS]"));
		// Hotel is known, but the delay from Remind holds its offer back.
		assertEquals(0, offers(host));

		// a week later (the delay is kept in wall-clock time, which the host does not move)
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("WifiDialogDelay", System.currentTimeMillis() - 1).commit();
		Scene.scan(host, Scene.net("Station", "[ESS]"));
		assertEquals(1, offers(host));
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.text_wifi_delay), ((Button) alert.findViewById(R.id.button1)).getText().toString());
		// button2 of the second offer is the one that stops offers.
		alert.findViewById(R.id.button2).performClick();
		host.run(0);

		Scene.scan(host, Scene.net("Airport", "[ESS]"));
		// No offer appears even for Airport, a known network never offered before.
		assertEquals(0, offers(host));
	}
}
