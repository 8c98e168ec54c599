/*
 * Runs the default WISPr login through a login, a logout, a login on a second hotspot with
 * credentials stored after the logout, and a manual login after a second logout. The gateway knows
 * two accounts. loginThreadEnded waits for the delegate's login thread to finish, so each new
 * connect or login starts only after the previous one has ended.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import host.AndroidHost;
import host.WisprGateway;

import java.util.function.BooleanSupplier;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprLoginTest {
	/**
	 * Field initialiser chaining two accounts on one gateway, so both hotspots log on to the same
	 * server.
	 */
	private final WisprGateway gateway = new WisprGateway().account("bob", "secret", 0).account("carol", "pw", 2);

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void loginLogoutPendingLoginAndLoginAfterTwoLogouts() throws Exception {
		gateway.start();
		AndroidHost host = new AndroidHost();
		IUpdaterService binder = Scene.loggedOnToHotspot(host, "<config><wispr>1</wispr></config>", "bob", "secret");
		WisprStatus status = binder.getWisprStatus();
		// Reads the delegate from the service on each call, so it always checks the current
		// offload.
		BooleanSupplier loginThreadEnded = () -> host.service(UpdaterService.class).offload.getWisprDelegate().isWifiListenerThreadNull();
		assertEquals("bob", gateway.loggedIn);
		// The default handler posts the user as "UserName" and the password as "Password".
		assertEquals("bob", gateway.lastLogin.get("UserName"));
		assertEquals("secret", gateway.lastLogin.get("Password"));

		binder.doWisprLogout();
		assertEquals(WisprStatus.LOGOUT, status.state);
		assertNull(gateway.loggedIn);

		// Cafe's credentials are stored before its connect so that the automatic login finds them.
		WisprCredentialsStorage.StoreCredentials(host.app, "Cafe", new UsernamePasswordCredentials("carol", "pw"));
		host.runUntil(loginThreadEnded);
		host.connectWifi("Cafe", 4);
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("carol", gateway.loggedIn);
		// status.ssid follows the most recent login, now Cafe instead of Hotspot.
		assertEquals("Cafe", status.ssid);

		// each logout gives its connection back: after a second one, the next login still gets through
		binder.doWisprLogout();
		assertNull(gateway.loggedIn);
		host.runUntil(loginThreadEnded);
		// A manual login through the binder, with no new Wi-Fi connect.
		binder.doWisprLogin();
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("carol", gateway.loggedIn);
	}
}
