/*
 * Forwards charger connect and disconnect broadcasts to UpdaterService, starting it with an intent
 * whose action repeats the broadcast's so the service can tell them apart; any other action is
 * ignored.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			if (ESLog.on) Log.i("EasySmart", "Power connected");
			// An explicit intent, so only UpdaterService can receive it.
			Intent updateservice = new Intent(context, UpdaterService.class);
			updateservice.setAction(Intent.ACTION_POWER_CONNECTED);
			context.startService(updateservice);
			
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) { 
			if (ESLog.on) Log.i("EasySmart", "Power disconnected");
			Intent updateservice = new Intent(context, UpdaterService.class);
			updateservice.setAction(Intent.ACTION_POWER_DISCONNECTED);
			context.startService(updateservice);
		}
	}	
}
