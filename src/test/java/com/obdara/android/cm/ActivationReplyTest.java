/*
 * Checks what happens when the activation server answers 503 with a plain body. The app must store
 * an encrypted attempt count of 1 in its prefs, show no activation failed dialog, and not report
 * itself as not activated.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.obdara.android.cm.wispr.credentials.WisprCrypto;
import com.sun.net.httpserver.HttpServer;

import host.ActivationServer;
import host.AndroidHost;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationReplyTest {

	@Test
	public void replyWithoutAckOrNackCountsOneFailureAndShowsNoDialog() throws Exception {
		// an activation server out of service, in the stand-in's place
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ActivationServer.PORT), 0);
		server.createContext("/", exchange -> {
			// The declared length 19 equals the byte length of the body written next.
			exchange.sendResponseHeaders(503, 19);
			exchange.getResponseBody().write("Service Unavailable".getBytes());
			exchange.close();
		});
		server.start();
		AndroidHost host = new AndroidHost();
		host.start();
		SharedPreferences prefs = host.app.getSharedPreferences("prefs", 0);
		// Waits up to 20 seconds of host time for the attempt record to appear in prefs.
		assertTrue(host.runUntil(() -> prefs.contains("ES 0-0 null null"), 20000));
		// The stored value is encrypted, and decrypting it with WisprCrypto must give "1".
		assertEquals("1", new WisprCrypto().DecryptString(prefs.getString("ES 0-0 null null", null)));
		// The condition never holds, so this only lets half a second pass, giving a late dialog
		// time to appear.
		host.runUntil(() -> false, 500);
		assertNull(host.activity(ActivationFailedDialog.class));
		assertFalse(IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class)).EasySmartNotActivated());
	}
}
