/*
 * Relays screen on and off broadcasts to the given ScreenObserver; other actions are ignored.
 */
package com.obdara.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {

	private ScreenObserver observer = null;

	public ScreenReceiver(ScreenObserver observer) {
		this.observer = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_ON.equals(action)) {
			// Observer methods therefore run off the main thread, and two quick events may run
			// concurrently or out of order.
			new Thread(new Runnable() {
				public void run() {
					observer.ScreenOn();
				}
			}).start();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			new Thread(new Runnable() {
				public void run() {
					observer.ScreenOff();
				}
			}).start();
		}
	}
}
