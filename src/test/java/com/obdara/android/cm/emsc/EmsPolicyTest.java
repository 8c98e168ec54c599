/*
 * Serves a truncated POLICY.XML together with a gw.crt. The log must show the policy file was
 * downloaded. However, neither files/esa-config nor the POLICY.XML preference may appear, so the
 * whole set is held back.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import host.AndroidHost;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsPolicyTest {

	@Test
	public void malformedPolicyXmlKeepsThePolicySetFromBeingApplied() throws Exception {
		EmsRun run = new EmsRun();
		// <policy> is never closed, so parsing fails.
		run.ems.files.put("POLICY.XML", "<?xml version=\"1.0\" encoding=\"utf-8\"?><policy>".getBytes());
		run.ems.files.put("gw.crt", new byte[200]);
		run.host.start();
		run.host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		run.host.run(1000);
		run.awaitSolicits(1);
		assertTrue(EmsRun.emsLog().contains("policy file was downloaded"));
		// esa-config is only written when the policy set is applied.
		assertFalse(new File(AndroidHost.DATA_DIR, "files/esa-config").exists());
		assertFalse(run.host.app.getSharedPreferences("prefs", 0).contains("POLICY.XML"));
	}
}
