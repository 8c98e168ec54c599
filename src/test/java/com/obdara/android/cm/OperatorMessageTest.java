/*
 * Delivers SMS as ordered SMS_RECEIVED broadcasts built from hand-made PDUs and checks how the app
 * sorts them. Messages from the configured operator number are stored in OperatorMessageDbHelper,
 * and only the newest two are kept. The balance number's text is saved as quota, with one
 * quota-changed broadcast. Only other senders reach the phone's inbox receiver.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import com.obdara.android.cm.sms.OperatorMessageDbHelper;

import host.AndroidHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperatorMessageTest {
	private AndroidHost host;

	@Test
	public void operatorSmsIsStoredBalanceSavedAndOtherSendersPassedOn() throws Exception {
		host = new AndroidHost();
		host.config("<config><ExtraOperatorMessageNumber>12345</ExtraOperatorMessageNumber>"
				+ "<account_balance_number_sms>555</account_balance_number_sms>"
				+ "<ExtraOperatorMessagesCount>2</ExtraOperatorMessagesCount></config>");
		host.start();
		// the phone's messaging app, below the app's receiver
		final List<String> inbox = new ArrayList<String>();
		host.app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// Records the sender of the first PDU in each broadcast that gets past the app.
				inbox.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getOriginatingAddress());
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

		sms("777", "hello");
		sms("12345", "first");
		sms("12345", "second", "third"); // together: the second arrives while the first is handled
		sms("555", "Balance 10.00");

		// Operator and balance messages must not reach the inbox receiver; only 777 does.
		assertEquals("[777]", inbox.toString());
		assertEquals("Balance 10.00", host.app.getSharedPreferences("prefs", 0).getString("quota", null));
		assertEquals(1, count("com.obdara.cm.ACTION_QUOTA_CHANGED"));
		List<String> stored = new ArrayList<String>();
		for (OperatorMessageDbHelper.OperatorMessage m : new OperatorMessageDbHelper(host.app).selectAllMessages()) {
			stored.add(m.body);
		}
		// With ExtraOperatorMessagesCount 2, only the two newest of the three operator texts
		// remain, newest first.
		assertEquals("[third, second]", stored.toString());
	}

	/**
	 * Delivers these SMS as the phone does (ordered SMS_RECEIVED), then gives the app's handler
	 * threads time to announce them.
	 */
	private void sms(String from, String... texts) throws Exception {
		// Counts the announcements already seen, so the wait below looks only for the texts sent
		// now.
		int before = count("com.obdara.cm.ACTION_NEW_OPERATOR_MESSAGE");
		for (String text : texts) {
			Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
			intent.putExtra("pdus", new Object[] { pdu(from, text) });
			intent.putExtra("format", "3gpp");
			host.app.sendOrderedBroadcast(intent, null);
			// run(0) lets the main looper deliver each broadcast before the next one is sent.
			host.run(0);
		}
		host.run(1000);
		// Waits up to 200 rounds of a 25 ms sleep plus 10 ms of host time for one announcement per
		// text, then returns even if fewer came.
		for (int i = 0; i < 200 && count("com.obdara.cm.ACTION_NEW_OPERATOR_MESSAGE") < before + texts.length; i++) {
			Thread.sleep(25);
			host.run(10);
		}
	}

	private int count(String action) {
		int n = 0;
		// Iterates over a copy, since handler threads may record broadcasts while the list is
		// read.
		for (Intent i : new ArrayList<Intent>(shadowOf(host.app).getBroadcastIntents())) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	/** A GSM SMS-DELIVER PDU (3GPP TS 23.040): no SMSC, sender digits, time stamp, UCS-2 text. */
	private static byte[] pdu(String from, String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first byte 0 means no SMSC address; the third is the number of sender digits, not
		// bytes.
		out.write(new byte[] { 0, 0x04, (byte) from.length(), (byte) 0x81 });
		// An odd digit count is padded with F to fill the last byte.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written low digit first: "12345" becomes "12345F", then bytes 0x21,
			// 0x43 and 0xF5.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Then the protocol byte, the coding byte for UCS-2 and seven time stamp bytes.
		out.write(new byte[] { 0, 0x08, 0x42, 0x10, 0x10, 0, 0, 0, 0 });
		byte[] body = text.getBytes("UTF-16BE");
		// The user data length is the byte count, two per UTF-16BE character, so "hello" gives 10.
		out.write(body.length);
		out.write(body);
		return out.toByteArray();
	}
}
