/*
 * Checks that with a 30-minute trial configured, the app still asks the activation server and
 * shows the failed dialog. It must store its attempt under a prefs key beginning with ES_trial
 * instead of ES.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertTrue;

import host.ActivationServer;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationTrialTest {

	@Test
	public void duringTheTrialThePidCarriesTrialAndTheServerIsStillAsked() throws Exception {
		new ActivationServer();
		AndroidHost host = new AndroidHost();
		host.config("<config><trial_period_minutes>30</trial_period_minutes></config>");
		host.start();
		assertTrue(host.runUntil(() -> host.activity(ActivationFailedDialog.class) != null, 20000));
		assertTrue(host.app.getSharedPreferences("prefs", 0).contains("ES_trial 0-0 null null"));
	}
}
