/*
 * Checks that a refused activation opens ActivationFailedDialog and stores an attempt in prefs.
 * Pressing its OK button must finish the dialog and leave UpdaterService reporting not activated.
 * After that, a show-toast request to the service must show no toast.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import host.ActivationServer;
import host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

	@Test
	public void refusedActivationShowsDialogWhoseOkStopsTheService() throws Exception {
		new ActivationServer();
		AndroidHost host = new AndroidHost();
		host.start();
		assertTrue(host.runUntil(() -> host.activity(ActivationFailedDialog.class) != null, 20000));
		assertTrue(host.app.getSharedPreferences("prefs", 0).contains("ES 0-0 null null"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// run(0) drains the work the click posted before the dialog's state is checked.
		host.run(0);
		assertTrue(host.activity(ActivationFailedDialog.class).isFinishing());
		assertTrue(IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class)).EasySmartNotActivated());
		// Sends the service an explicit ACTION_SHOW_TOAST intent carrying the message "hi".
		host.app.startService(new Intent(GlobalDefinitions.ACTION_SHOW_TOAST).setClass(host.app, UpdaterService.class).putExtra("message", "hi"));
		host.run(0);
		// Once activation is refused, the service must not display that message as a custom toast.
		assertFalse(ShadowToast.showedCustomToast("hi", R.id.text));
	}
}
