package com.obdara.android.cm.logsender;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.obdara.android.datacounter.logdb.DataCounterDb;

/**
 * Sends the data counter log that waits for upload once a connection has settled. Each
 * connectivity change restarts the delay, so a flapping connection sends once.
 */
public class LogSender {
	private static final long DELAY = 60 * 1000;
	private static Handler handler = null;
	private static Runnable send = null;

	public static synchronized void sendDelayed(final Context context) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
			send = new Runnable() {
				public void run() {
					String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (id != null) {
						new DataCounterDb(context.getApplicationContext()).sendFile(id);
					}
				}
			};
		}
		handler.removeCallbacks(send);
		handler.postDelayed(send, DELAY);
	}
}
