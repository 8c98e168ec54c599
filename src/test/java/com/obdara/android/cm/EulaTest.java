/*
 * Checks that after start the default prefs hold the MD5 of the bundled EULA text plus
 * "-accepted". It then writes a new EULA.TXT and broadcasts ACTION_NEW_EULA. A fresh EulaDialog
 * must show the file's text, and accepting it must replace the stored value with the hash of that
 * text.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import host.AndroidHost;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {

	private static String md5(String text) throws Exception {
		// Formats the digest as 32 upper-case hex digits, padded with zeros; signum 1 keeps a
		// leading 1 bit from making the number negative.
		return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	@Test
	public void acceptIsStoredAndANewEulaTxtAsksAgain() throws Exception {
		AndroidHost host = new AndroidHost();
		host.start();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		assertEquals(md5(host.app.getString(R.string.eula)) + "-accepted", prefs.getString("Eula-accepted", null));

		FileOutputStream out = host.app.openFileOutput("EULA.TXT", 0);
		out.write("New terms".getBytes());
		out.close();
		EulaDialog first = host.activity(EulaDialog.class);
		host.broadcast(new Intent(GlobalDefinitions.ACTION_NEW_EULA));
		// assertNotSame shows that the broadcast opened a new dialog activity instead of reusing
		// the first.
		assertNotSame(first, host.activity(EulaDialog.class));
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New terms", ((TextView) eula.findViewById(R.id.textView1)).getText().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.run(0);
		// Accepting the new dialog must store the hash of the file's text, not of the bundled
		// string.
		assertEquals(md5("New terms") + "-accepted", prefs.getString("Eula-accepted", null));
	}
}
