/*
 * Checks how EMS handles an APK release. The download goes to the app's private files folder, and
 * InstallDialogActivity receives its path. The dialog's OK button then asks for the package
 * installer with a file URI. That intent names no component, so AndroidHost keeps it in external
 * instead of starting it. A second test shows that release versions are ordered by their
 * dot-separated numbers, not as text.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmsApkTest {

	@Test
	public void newerApkOpensTheInstallDialogWhoseOkStartsTheInstaller() throws Exception {
		EmsRun run = new EmsRun();
		run.ems.files.put("cm-1.1.apk", new byte[300]);
		run.host.start();
		run.update(1);
		// kept in the app's own files, not on shared storage
		File apk = new File(run.host.app.getFilesDir(), "cm-1.1.apk");
		// /sdcard is linked to AndroidHost.SDCARD, so this checks that nothing was written to
		// shared storage.
		assertFalse(new File("/sdcard/cm-1.1.apk").exists());
		assertEquals(300, apk.length());
		InstallDialogActivity activity = run.host.activity(InstallDialogActivity.class);
		assertEquals(apk.getPath(), activity.getIntent().getStringExtra(InstallDialogActivity.FILENAME));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the host deliver the installer request and destroy the dialog activity that is now
		// finishing.
		run.host.run(0);
		assertTrue(activity.isFinishing());
		Intent install = run.host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk.getPath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void versionsAreComparedNumberByNumber() throws Exception {
		EmsRun run = new EmsRun();
		// Set before start so the app reports 1.10. As text, 1.9 would sort above 1.10, but as
		// numbers 9 < 10 < 11, so only cm-1.11.apk counts as newer and gets downloaded.
		shadowOf(run.host.app.getPackageManager()).getInternalMutablePackageInfo(run.host.app.getPackageName()).versionName = "1.10";
		run.ems.files.put("cm-1.9.apk", new byte[300]);
		run.ems.files.put("cm-1.11.apk", new byte[300]);
		run.host.start();
		run.update(1);
		assertFalse(new File(run.host.app.getFilesDir(), "cm-1.9.apk").exists());
		assertEquals(300, new File(run.host.app.getFilesDir(), "cm-1.11.apk").length());
	}
}
