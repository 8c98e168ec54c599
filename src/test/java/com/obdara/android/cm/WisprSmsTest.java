/*
 * Checks automatic SMS credentials. With automatic_sms on, start-up sends the configured text to
 * the configured number, and connecting to a WISPr network with no stored credentials sends it
 * again and opens WisprUi. The reply SMS carries user and password on two lines. The app stores
 * them as operator credentials, fills the network's realm pattern with the user and logs on. The
 * imported SSID row is written directly into the operator list database to mark OpNet as a WISPr
 * network.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;

import com.obdara.android.cm.wispr.WisprStatus;
import com.obdara.android.cm.wispr.WisprUi;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;

import host.AndroidHost;
import host.WisprGateway;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class WisprSmsTest {
	private final WisprGateway gateway = new WisprGateway().account("bob@op.example", "secret", 0);

	@After
	public void stop() {
		gateway.stop();
	}

	@Test
	public void automaticSmsAsksForCredentialsAndTheReplyIsStoredAndLogsOn() throws Exception {
		gateway.start();
		AndroidHost host = new AndroidHost();
		host.config("<config><wispr>1</wispr><automatic_sms>1</automatic_sms><WisprCredentialsSmsPhoneNr>+3581234</WisprCredentialsSmsPhoneNr>"
				+ "<WisprCredentialsSmsText>WLAN</WisprCredentialsSmsText></config>");
		host.start();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertEquals("+3581234", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("WLAN", sms.getLastSentTextMessageParams().getText());
		// Cleared so that the later assertion proves a second SMS was sent.
		sms.clearLastSentTextMessageParams();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("operatorlistimported.db").getPath(), null, 0);
		// The realm id "%USID%@op.example" is passed as a bind argument, so its '%' and '@' reach
		// the row unchanged.
		db.execSQL("insert into ImportedSsidTable (ssid, source, name, loginmodule, prio, roamingtype, realmid, provisioned, apid, password, bearers)"
				+ " values (?, '', '', 'wispr', '', '', ?, 1, '1', '', 'wifi')", new Object[] {"OpNet", "%USID%@op.example"});
		db.close();
		UpdaterService service = host.service(UpdaterService.class);
		host.connectWifi("OpNet", 5);
		// Waits until the failed login thread has ended and WisprUi is open; the request SMS is
		// sent by then.
		host.runUntil(() -> service.offload.getWisprDelegate().isWifiListenerThreadNull() && host.activity(WisprUi.class) != null);
		assertEquals("WLAN", sms.getLastSentTextMessageParams().getText());

		// UTF-16BE gives 2 bytes for each of the 10 characters, so text.length is 20, the last
		// header byte below.
		byte[] text = "bob\nsecret".getBytes(StandardCharsets.UTF_16BE);
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// SMS-DELIVER from +3581234, UCS-2 text
		pdu.write(new byte[] {0, 4, 7, (byte) 0x91, 0x53, 0x18, 0x32, (byte) 0xf4, 0, 8, 0x52, 0x21, 0x71, 0x41, 0, 0, 0, (byte) text.length});
		pdu.write(text);
		// Delivered as an ordered broadcast with a "pdus" array, the shape of an incoming SMS
		// broadcast.
		host.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu.toByteArray()}), null);
		WisprStatus status = service.offload.getWisprDelegate().getWisprData().wisprStatus;
		host.runUntil(() -> status.state == WisprStatus.LOGGED);
		assertEquals("bob@op.example", gateway.loggedIn);
		// The password is kept as operator credentials, not under the SSID.
		assertEquals("secret", WisprCredentialsStorage.OperatorCredentials(host.app).getPassword());
	}
}
