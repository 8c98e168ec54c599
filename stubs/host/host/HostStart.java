package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.IntentFilter;

import com.obdara.android.cm.ActivationFailedDialog;
import com.obdara.android.cm.IUpdaterService;
import com.obdara.android.cm.UpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its host as Android does (see AndroidHost.start), with the stand-in activation
 * server up, and prints the app's log, the activities it opened, the receivers it registered and
 * what the service's binder reports once the refused activation has run its course.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		new ActivationServer();
		AndroidHost host = new AndroidHost();
		host.start();
		// the refusal opens ActivationFailedDialog, whose own 10 s timer stops the service
		host.runUntil(() -> host.activity(ActivationFailedDialog.class) != null && host.activity(ActivationFailedDialog.class).isFinishing(), 30000);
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
		System.out.println("== EasySmartNotActivated: " + IUpdaterService.Stub.asInterface(host.bind(UpdaterService.class)).EasySmartNotActivated());
	}
}
