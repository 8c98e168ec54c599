/*
 * Checks two ways the app shows its own toast layout: an ACTION_SHOW_TOAST service intent with a
 * "message" extra, and the CIP daemon's system properties reporting one IPsec and one IKE security
 * association. The property change is seen within one second of host time.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ToastTest {

	@Test
	public void showToastAndANewSecureTunnelShowTheToastLayout() {
		AndroidHost host = new AndroidHost();
		host.start();
		host.app.startService(new Intent(host.app, UpdaterService.class).setAction("com.obdara.cm.ACTION_SHOW_TOAST").putExtra("message", "Hello"));
		// The service handles the start intent only when the host runs its queue.
		host.run(0);
		assertEquals("Hello", Scene.toast());

		// the CIP daemon reports IPsec and IKE security associations
		ShadowSystemProperties.override("net.cip.ipsec.sas", "1");
		ShadowSystemProperties.override("net.cip.ike.sas", "1");
		// The 1000 ms run gives the service time to react to the changed properties.
		host.run(1000);
		assertEquals("Secure tunnel established", Scene.toast());
	}
}
