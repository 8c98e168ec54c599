/*
 * Checks what happens when stored WISPr credentials are rejected. The failed login sets ERROR,
 * deletes those credentials and opens WisprUi. Entering new ones in its prompt stores them for the
 * SSID and logs on. The same flow runs for a plain SSID and for one holding '/', so credentials
 * must be stored under a name that can hold that character.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.obdara.android.cm.wispr.WisprDelegate;
import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.WisprUi;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import host.AndroidHost;
import host.WisprGateway;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WisprUiTest {
	/**
	 * Field initialiser: a gateway that accepts only bob/secret, so the stored "wrong" password is
	 * refused.
	 */
	private final WisprGateway gateway = new WisprGateway().account("bob", "secret", 0);

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void rejectedCredentialsAreRemovedAndWisprUiStoresNewOnesAndLogsOn() throws Exception {
		replaceRejectedCredentials("Hotspot");
	}

	/** A network name may hold '/', which no file name can: its credentials are kept all the same. */
	@Test
	public void credentialsOfANetworkWhoseNameHoldsASlash() throws Exception {
		replaceRejectedCredentials("Cafe/Bar");
	}

	private void replaceRejectedCredentials(String ssid) throws Exception {
		gateway.start();
		AndroidHost host = new AndroidHost();
		host.config("<config><wispr>1</wispr></config>");
		host.start();
		WisprCredentialsStorage.StoreCredentials(host.app, ssid, new UsernamePasswordCredentials("bob", "wrong"));
		WisprDelegate wispr = host.service(UpdaterService.class).offload.getWisprDelegate();
		WisprStatus status = wispr.getWisprData().wisprStatus;

		host.connectWifi(ssid, 3);
		// Both must hold: the login thread has ended and WisprUi is open.
		host.runUntil(() -> wispr.isWifiListenerThreadNull() && host.activity(WisprUi.class) != null);
		assertEquals(WisprStatus.ERROR, status.state);
		// The rejected credentials are gone for this SSID, so they are not sent again.
		assertNull(WisprCredentialsStorage.Credentials(host.app, ssid));
		assertNull(gateway.loggedIn);

		// entercred on the WisprUi dialog opens the username and password prompt.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.entercred).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView().findViewById(R.id.username_edit)).setText("bob");
		((EditText) shadowOf(prompt).getView().findViewById(R.id.password_edit)).setText("secret");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the app save the entered credentials before they are read back.
		host.run(0);
		assertEquals("secret", WisprCredentialsStorage.Credentials(host.app, ssid).getPassword());
		// The stored credentials lead to a login without a new Wi-Fi connect.
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("bob", gateway.loggedIn);
	}
}
