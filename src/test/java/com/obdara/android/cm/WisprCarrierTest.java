/*
 * Logs on through a carrier login handler chosen in the config, against a local WisprGateway, and
 * then logs out. The gateway holds one account and is stopped after each test, whatever the
 * result.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdara.android.cm.wispr.WisprStatus;

import host.AndroidHost;
import host.WisprGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprCarrierTest {
	private final WisprGateway gateway = new WisprGateway().account("bob", "secret", 0);

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void carrierLoginAndItsLogoutOverHttps() throws Exception {
		gateway.start();
		AndroidHost host = new AndroidHost();
		IUpdaterService binder = Scene.loggedOnToHotspot(host,
				"<config><wispr>1</wispr><WisprLoginHandler>com.obdara.android.cm.wispr.WisprLoginHandlerMaxis</WisprLoginHandler></config>", "bob", "secret");
		WisprStatus status = binder.getWisprStatus();
		assertEquals("bob", gateway.loggedIn);
		// This handler sends the user under "userId", unlike the "UserName" field of the default
		// login.
		assertEquals("bob", gateway.lastLogin.get("userId"));

		binder.doWisprLogout();
		// The state is LOGOUT as soon as the binder call returns, and the gateway no longer has a
		// user logged in.
		assertEquals(WisprStatus.LOGOUT, status.state);
		assertNull(gateway.loggedIn);
	}
}
