package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdara.android.cm.config.ConfigXmlParser;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void powerConnectedStartsServiceAndAcceptedEulaRegistersReceivers() {
		AndroidHost host = new AndroidHost();
		host.start();
		assertTrue(host.activity(EulaDialog.class).isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("b_es_offl_enabled", false));
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)));
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("com.obdara.cm.ACTION_STOP_ES")));
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
	}

	@Test
	public void configIsReadFromAssetsAndThenFromPrivateFile() throws Exception {
		AndroidHost host = new AndroidHost();
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		assertTrue(ConfigXmlParser.getConfigXmlParser(host.app).itemBoolean("wifidialog"));
		host.config("<config><wifidialog>0</wifidialog></config>");
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		assertEquals(0, ConfigXmlParser.getConfigXmlParser(host.app).itemInt("wifidialog", 5));
	}
}
