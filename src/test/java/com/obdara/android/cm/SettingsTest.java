/*
 * Follows a power-connected broadcast through an 11-minute run of the host clock that covers the
 * service's setup wait, then the negative button of the first dialog, to the settings screen.
 * There it checks that unticking the offload preference stores false, stops offload and
 * unregisters both the connectivity receiver and the stop-action receiver. A final onDestroy
 * checks that tearing down after those receivers are gone goes through.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void denyOpensSettingsWhereUntickingOffloadUnregistersTheReceivers() {
		AndroidHost host = new AndroidHost();
		// No host.start() here: the service is started only by this broadcast.
		host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		host.run(11 * 60 * 1000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A further minute of host time lets the settings activity open after the deny.
		host.run(60 * 1000);
		SettingsDialog settings = host.activity(SettingsDialog.class);
		CheckBoxPreference offload = (CheckBoxPreference) settings.findPreference("b_es_offl_enabled");
		assertTrue(offload.isChecked());
		assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

		ListView list = settings.getListView();
		// Clicks item 0 through the adapter's own view, as a user tap would. The asserts show that
		// item 0 is the offload checkbox.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		host.run(0);
		assertFalse(offload.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("b_es_offl_enabled", true));
		// The service's offload object must report itself stopped, not just the preference.
		assertTrue(host.service(UpdaterService.class).offload.getIsOfloadStopped());
		assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent("com.obdara.cm.ACTION_STOP_ES")));
		// Both receivers were already unregistered, so this destroy must complete without
		// unregistering them a second time.
		host.service(UpdaterService.class).onDestroy(); // nothing left to unregister
	}
}
