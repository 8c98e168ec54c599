package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		run.host.broadcast(new Intent("com.obdara.cm.ACTION_EMS_UPDATE"));
		run.host.run(1000);
		run.awaitSolicits(1);
		assertEquals(300, new File("/sdcard/cm-1.1.apk").length());
		InstallDialogActivity activity = run.host.activity(InstallDialogActivity.class);
		assertEquals("/sdcard/cm-1.1.apk", activity.getIntent().getStringExtra(InstallDialogActivity.FILENAME));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.host.run(0);
		assertTrue(activity.isFinishing());
		Intent install = run.host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/cm-1.1.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
