/*
 * Decides what an SMS text and its sender number mean; both are set through setMessage and
 * setNumber before run. Texts treated as WISPr are parsed for credentials, which are stored before
 * a WISPr logon and a toast are requested from UpdaterService. All other texts count as operator
 * messages: a balance reply is saved to shared preferences as the quota and announced with a
 * quota-changed broadcast, anything else goes into the message database, and both kinds are shown
 * as a toast and broadcast as a new operator message.
 */
package com.obdara.android.cm.sms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.credentials.WisprCredentialsStorage;
import com.obdara.android.cm.wispr.sms.WisprReceiveSMS;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Handle operator message sending popup to user and saving messages
 *
 */
public class OperatorMessageHandler implements Runnable{

	private Context context = null;
	private OperatorMessageDbHelper helper = null;
	/**
	 * Both start as empty strings, so run does not dereference null if a setter was never called.
	 */
	private String message = "", number = "";

	public OperatorMessageHandler(Context context){
		if( ESLog.on )
			Log.i("EasySmart", "operator message handler constructor+");

		this.context = context;
	}

	public void setMessage(String msg){
		this.message = msg;
	}

	public void setNumber(String numb){
		this.number = numb;
	}

	/**
	 * Requests the toast by starting UpdaterService with the text in the "message" extra.
	 */
	private void ShowToast(String message){
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_SHOW_TOAST");
		updateservice.putExtra("message", message);
		context.startService(updateservice);
	}

	private void doWisprLogon(){
		Intent updateservice = new Intent(context, UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_DO_WISPR_LOGON");
		context.startService(updateservice);
	}

	@Override
	public void run(){
		if( ESLog.on )
			Log.i("EasySmart", "operator message handler");

		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);

		boolean isOperatorMessage = true;

		// Special case: another configured number is the same as the WISPr number
		boolean sameNumberHack = false;
		// Each lookup passes null as its default, so an unset number stays null and the matching
		// checks below skip it.
		String quotaNumber = confParse.itemString("account_balance_number_sms", null);
		String topupNumber = confParse.itemString("topup_number_sms", null);
		String operatorNumber = confParse.itemString("ExtraOperatorMessageNumber", null);
		String wispr = confParse.itemString("WisprCredentialsSmsPhoneNr", null);

		// equalsIgnoreCase returns false when wispr is null, so no shared number is flagged if the
		// WISPr number is unset.
		if( (quotaNumber != null) && (quotaNumber.equalsIgnoreCase(wispr)) ){
			sameNumberHack = true;
		}
		if( (topupNumber != null) && (topupNumber.equalsIgnoreCase(wispr)) ){
			sameNumberHack = true;
		}
		if( (operatorNumber != null) && (operatorNumber.equalsIgnoreCase(wispr)) ){
			sameNumberHack = true;
		}

		if( number.equalsIgnoreCase(wispr) && (sameNumberHack == false) ){
			isOperatorMessage = false;
		}
		// When the WISPr number is shared with another configured number, the sender cannot tell
		// the two apart, so a line break in the text marks it as WISPr, whatever the sender. For
		// example, with quota and WISPr both set to X, "balance 5" from X stays an operator
		// message, while a two-line text from X goes to credential parsing. Without sharing, only
		// the sender decides.
		if( sameNumberHack == true ){
			if( message.contains("\n") ){
				isOperatorMessage = false;
			}
		}else{
			if( number.equalsIgnoreCase(wispr) ){
				isOperatorMessage = false;
			}
		}

		// Check message that it's really mobile operator message
		if( isOperatorMessage == false ){
			// WISPr SMS
			UsernamePasswordCredentials credentials = WisprReceiveSMS.GetWisprCredentials(message);
			// A null result means the text yielded no credentials, and the message is dropped
			// without being stored or shown.
			if( credentials != null ){
				WisprCredentialsStorage.StoreOperatorCredentials(this.context, credentials);
				doWisprLogon();
				ShowToast("WISPr credentials stored");
			}else{
				if( ESLog.on )
					Log.i("EasySmart", "credentials == null");
			}
			// The WISPr path always returns here, so none of the operator handling below runs for
			// it.
			return;
		}else{
			// if account balance message - save quota to prefs
			if( number.equals(quotaNumber) ){

				// Only the latest balance text is kept, because each one overwrites the quota key;
				// commit writes synchronously, so the value is saved before the broadcast goes
				// out.
				SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("quota", message);
				editor.commit();

				Intent quotaIntent = new Intent("com.obdara.cm.ACTION_QUOTA_CHANGED");
				context.sendBroadcast(quotaIntent);
			}else{
				// The database helper is created on the first non-balance message and reused by
				// later runs of this same handler.
				if( helper == null )
					helper = new OperatorMessageDbHelper(context);
				helper.insert(message, System.currentTimeMillis());
			}

			// Both balance replies and stored messages reach this toast and the broadcast, which
			// carries the text under the OperatorMessage extra.
			ShowToast(message);
			Intent operatorMessageIntent = new Intent("com.obdara.cm.ACTION_NEW_OPERATOR_MESSAGE");
			operatorMessageIntent.putExtra("OperatorMessage", message);
			context.sendBroadcast(operatorMessageIntent);
		}
	}
}
