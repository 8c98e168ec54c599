/*
 * Drives the password prompt that opens when a secured network is picked from a Wi-Fi offer. It
 * checks that OK stays disabled until the typed password is long enough for that network's
 * security, and that a confirmed password is saved in the new network configuration. The helper
 * always works on the newest dialog, so each call acts on whichever prompt is showing at that
 * moment.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordQueryTest {

	/**
	 * Looks up the latest dialog on every call instead of keeping one, because Cancel followed by
	 * a new pick opens a fresh prompt.
	 */
	private static boolean okAfterTyping(String password) {
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) query.findViewById(R.id.password_edit)).setText(password);
		return query.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	/** OK needs 8 characters for a WPA2 network, 1 for any other secured one. */
	@Test
	public void okWaitsForAPasswordLongEnoughForTheNetwork() {
		AndroidHost host = new AndroidHost();
		host.start();
		// Both SSIDs need history first, or the scan raises no offer. Their capability strings
		// pick the rule: "[WPA-PSK-TKIP]" needs 1 character and "[WPA2-PSK-CCMP]" needs 8.
		Scene.seenBefore(host.app, "Wpa", "Wpa2");
		Scene.scan(host, Scene.net("Wpa", "[WPA-PSK-TKIP][ESS]"), Scene.net("Wpa2", "[WPA2-PSK-CCMP][ESS]"));
		ListView list = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.items);

		// Item 0 is the WPA network: with the field empty OK is off, and a single character turns
		// it on.
		list.performItemClick(null, 0, 0);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertTrue(okAfterTyping("x"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The list found before the first prompt still works after Cancel. Item 1 is Wpa2, where 7
		// characters leave OK off and 8 turn it on.
		list.performItemClick(null, 1, 1);
		assertFalse(okAfterTyping("1234567"));
		assertTrue(okAfterTyping("12345678"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains queued work so the network is added before the configured list is read.
		host.run(0);
		WifiConfiguration added = Scene.wifi(host.app).getConfiguredNetworks().get(0);
		// SSID and key come back wrapped in double quotes, the form WifiConfiguration uses for
		// ASCII values.
		assertEquals("\"Wpa2\"", added.SSID);
		assertEquals("\"12345678\"", added.preSharedKey);
	}
}
