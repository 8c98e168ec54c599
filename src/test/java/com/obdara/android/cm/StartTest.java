/*
 * Covers service start-up in four separate tests, each on its own AndroidHost so no state carries
 * over. The first checks what is registered once the EULA is answered during host.start(), and
 * that a stop broadcast sent from another package is ignored. The second checks that a service
 * destroyed during its setup wait never shows the EULA. The third checks that a config reload
 * while the EULA is pending leaves that dialog up. The last checks that config is read from assets
 * until a private file written by host.config replaces it.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.obdara.android.cm.config.ConfigXmlParser;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void powerConnectedStartsServiceAndAcceptedEulaRegistersReceivers() throws Exception {
		AndroidHost host = new AndroidHost();
		host.start();
		// The EULA activity is already finishing when host.start() returns, so it has been
		// answered.
		assertTrue(host.activity(EulaDialog.class).isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("b_es_offl_enabled", false));
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)));
		// Exactly one receiver for the stop action; a second registration would make one broadcast
		// act twice.
		assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent("com.obdara.cm.ACTION_STOP_ES")).size()); // once
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));

		// another app's stop broadcast is not taken
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(host.app.getPackageManager()).installPackage(other);
		// createPackageContext gives a context of the other package, so the broadcast is sent as
		// that package.
		host.app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("com.obdara.cm.ACTION_STOP_ES"));
		host.run(0);
		// false means offload is still active after the foreign stop broadcast.
		assertFalse(IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class)).EasySmartNotActivated());
	}

	@Test
	public void serviceDestroyedInItsSetupWait() {
		AndroidHost host = new AndroidHost();
		host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Destroys the service before its wait ends; the 11-minute run then shows whether the
		// pending setup still runs.
		host.service(UpdaterService.class).onDestroy();
		host.run(11 * 60 * 1000);
		assertEquals(null, host.activity(EulaDialog.class)); // the destroyed service does not set up
	}

	@Test
	public void configReloadedBeforeTheEulaIsAnswered() {
		AndroidHost host = new AndroidHost();
		host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		host.run(11 * 60 * 1000);
		// The reload reaches the service while the EULA dialog from the setup is still open.
		host.app.startService(new Intent(GlobalDefinitions.ACTION_RELOAD_CONFIG).setClass(host.app, UpdaterService.class));
		host.run(0);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void configIsReadFromAssetsAndThenFromPrivateFile() throws Exception {
		AndroidHost host = new AndroidHost();
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		// With no private file, the asset config has wifidialog enabled.
		assertTrue(ConfigXmlParser.getConfigXmlParser(host.app).itemBoolean("wifidialog"));
		host.config("<config><wifidialog>0</wifidialog></config>");
		// The private file is read only on reload; itemInt then returns 0 from the file rather
		// than the default of 5.
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		assertEquals(0, ConfigXmlParser.getConfigXmlParser(host.app).itemInt("wifidialog", 5));
	}
}
