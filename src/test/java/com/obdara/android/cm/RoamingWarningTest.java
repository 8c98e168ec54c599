/*
 * Checks that roaming onto a network opens the roaming warning once for each visit. Dismissing it
 * ends the activity, the same roaming operator does not raise it again, and a spell at home resets
 * this so the next roaming opens a second warning. It also checks that Disable sends the data
 * roaming settings intent when that intent resolves to a settings package other than the phone
 * app. The helper pushes a ServiceState into the shadow telephony manager and drains the host
 * queue, so the app reacts before the next assertion.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RoamingWarningTest {

	private static void serviceState(AndroidHost host, String operator, boolean roaming) {
		ServiceState state = new ServiceState();
		state.setRoaming(roaming);
		// Only the numeric operator code and the roaming flag change between calls; the two names
		// stay fixed.
		state.setOperatorName("Visited", "Visited", operator);
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
		// Without this run the app's listener would not yet have seen the new state when the test
		// checks for activities.
		host.run(0);
	}

	@Test
	public void roamingIntoANetworkOpensTheWarningOnceUntilThePhoneIsHomeAgain() {
		AndroidHost host = new AndroidHost();
		host.start();
		serviceState(host, "24405", true);
		RoamingWarning warning = host.activity(RoamingWarning.class);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(host.app.getString(R.string.roaming_text), ((TextView) alert.findViewById(R.id.roaming_text)).getText().toString());
		alert.findViewById(R.id.buttonDismiss).performClick();
		host.run(0);
		assertTrue(warning.isDestroyed());

		// the same network again: no second warning
		serviceState(host, "24405", true);
		// host.activities keeps activities that have already finished, since the destroyed first
		// warning is still counted here. A count of 1 therefore means no new warning was started.
		assertEquals(1, host.activities.stream().filter(a -> a instanceof RoamingWarning).count());

		// home again, then that network once more: the warning opens again
		serviceState(host, "24491", false);
		// "24491" without roaming marks the phone as home. Roaming into "24405" after that counts
		// as a new visit.
		serviceState(host, "24405", true);
		assertEquals(2, host.activities.stream().filter(a -> a instanceof RoamingWarning).count());

		// Disable on a phone whose roaming settings are not com.android.phone.Settings
		shadowOf(host.app).checkActivities(true);
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "com.android.settings.RoamingSettings";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), settings);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonDisable).performClick();
		host.run(0);
		// host.external records intents that leave the app, and the newest one must carry the data
		// roaming settings action.
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, host.external.get(host.external.size() - 1).getAction());
	}
}
