/*
 * Receives incoming SMS broadcasts, joins each sender's text from the PDUs in the intent, and
 * hands the text of any sender matching one of four configured operator numbers to UpdaterService
 * along with that number. For each matching sender the broadcast is aborted, so later ordered
 * receivers do not get it. Only the SMS_RECEIVED action is handled, and only while READ_SMS is
 * granted to the package named in the check.
 */
package com.obdara.android.cm.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.config.ConfigXmlParser;

import java.util.HashMap;
import java.util.Map;

public class OperatorMessage extends BroadcastReceiver {
	private static final String ANDROID_PERMISSION_READ_SMS = "android.permission.READ_SMS";

	@Override
	public void onReceive(Context context, Intent intent){
		if( ESLog.on )
			Log.i("EasySmart", "on Receive   OperatorMessage OperatorMessage OperatorMessage " + intent.getAction());
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

		String action = intent.getAction();
		// Any other action, or a denied permission, ends the method without reading the extras.
		if( "android.provider.Telephony.SMS_RECEIVED".equals(action) && context.getPackageManager().checkPermission(ANDROID_PERMISSION_READ_SMS, "com.obdara.android.cm") == PackageManager.PERMISSION_GRANTED ){
		Bundle bundle = intent.getExtras();
		if( bundle != null ){
			// pdus holds one raw byte array per SMS part; if the key is absent, nothing is
			// processed.
			Object[] pdus = (Object[]) bundle.get("pdus");
			if( pdus != null ){
				SmsMessage[] msgs = new SmsMessage[pdus.length];

				// A long SMS can arrive split into several parts; join the
				// parts per sender so each sender's message is sent as one string
				Map<String, String> messagesBySender = new HashMap<String, String>(pdus.length);
				for( int i = 0; i < msgs.length; i++ ){
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					// Parts are appended in PDU order, so sender A with parts "Hel" then "lo" ends
					// up as A -> "Hello".
					if( !messagesBySender.containsKey(msgs[i].getOriginatingAddress()) ){
						messagesBySender.put(msgs[i].getOriginatingAddress(), msgs[i].getMessageBody());
					}else{
						String previousparts = messagesBySender.get(msgs[i].getOriginatingAddress());
						String msgString = previousparts + msgs[i].getMessageBody();
						messagesBySender.put(msgs[i].getOriginatingAddress(), msgString);
					}

				}
				for( Map.Entry<String, String> entry : messagesBySender.entrySet() ){
					// Matching is case-insensitive; a sender equal to none of the four numbers is
					// left alone and its broadcast continues.
					if( entry.getKey().equalsIgnoreCase(confParse.itemString("ExtraOperatorMessageNumber"))
							|| entry.getKey().equalsIgnoreCase(confParse.itemString("WisprCredentialsSmsPhoneNr"))
							|| entry.getKey().equalsIgnoreCase(confParse.itemString("account_balance_number_sms"))
							|| entry.getKey().equalsIgnoreCase(confParse.itemString("topup_number_sms"))){
						Intent updateservice = new Intent(context, UpdaterService.class);
						updateservice.setAction("com.obdara.cm.ACTION_OPERATOR_SMS_RECEIVED");
						updateservice.putExtra("SMSCONTENTS", entry.getValue());
						updateservice.putExtra("SMSNUMBER", entry.getKey());
						context.startService(updateservice);
						// The abort comes after the service has been started, and runs once for
						// each matching sender.
						this.abortBroadcast();
					}
				}

			}
		}
		}
	}
}
