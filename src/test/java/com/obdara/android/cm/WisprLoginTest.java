package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import host.AndroidHost;
import host.WisprGateway;


import org.apache.http.auth.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprLoginTest {
	private final WisprGateway gateway = new WisprGateway().account("bob", "secret", 0).account("carol", "pw", 2);

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void loginLogoutAndPendingLogin() throws Exception {
		gateway.start();
		AndroidHost host = new AndroidHost();
		host.config("<config><wispr>1</wispr></config>");
		host.start();
		WisprCredentialsStorage.StoreCredentials(host.app, "Hotspot", new UsernamePasswordCredentials("bob", "secret"));
		IUpdaterService binder = IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class));

		host.connectWifi("Hotspot", 3);
		WisprStatus status = binder.getWisprStatus();
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("bob", gateway.loggedIn);
		assertEquals("bob", gateway.lastLogin.get("UserName"));
		assertEquals("secret", gateway.lastLogin.get("Password"));

		binder.doWisprLogout();
		assertEquals(WisprStatus.LOGOUT, status.state);
		assertNull(gateway.loggedIn);

		WisprCredentialsStorage.StoreCredentials(host.app, "Cafe", new UsernamePasswordCredentials("carol", "pw"));
		host.runUntil(() -> host.service(UpdaterService.class).offload.getWisprDelegate().isWifiListenerThreadNull());
		host.connectWifi("Cafe", 4);
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("carol", gateway.loggedIn);
		assertEquals("Cafe", status.ssid);
	}
}
