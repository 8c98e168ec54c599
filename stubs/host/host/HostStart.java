package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its host as Android does (see AndroidHost.start) and prints the app's log,
 * the activities it opened and the receivers it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

	@Test
	public void start() {
		ShadowLog.stream = System.out;
		AndroidHost host = new AndroidHost();
		host.start();
		System.out.println("== activities opened:");
		for (Object a : host.activities) {
			System.out.println("   " + a.getClass().getName());
		}
		System.out.println("== receivers registered:");
		for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
			IntentFilter filter = w.getIntentFilter();
			StringBuilder actions = new StringBuilder();
			for (int i = 0; i < filter.countActions(); i++) {
				actions.append(' ').append(filter.getAction(i));
			}
			System.out.println("   " + w.getBroadcastReceiver().getClass().getName() + ":" + actions);
		}
	}
}
