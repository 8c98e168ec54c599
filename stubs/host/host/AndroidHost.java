package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the part of Android's system server that Robolectric leaves to its caller: it
 * makes the app's data folder as an install does, starts the services and activities that the
 * app asks for (and destroys the activities that finish), hands a bound service's binder to its
 * clients, and runs the main looper on Robolectric's clock.
 */
public class AndroidHost {
	public static final File DATA_DIR = new File("/data/data/com.obdara.android.cm");

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<Activity>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;

	public AndroidHost() {
		delete(DATA_DIR);
		new File(DATA_DIR, "files").mkdirs();
		new File(DATA_DIR, "databases").mkdirs();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	/**
	 * Connects the charger, which starts the service through the manifest's PowerReceiver, runs
	 * through the setup wait (oem_setup_timer) and accepts the EULA on screen.
	 */
	public void start() {
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		run(11 * 60 * 1000);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing()) {
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		run(60 * 1000);
	}

	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		run(0);
	}

	/** Runs the main looper for this long on Robolectric's clock, delivering what the app starts. */
	public void run(long millis) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = android.os.SystemClock.uptimeMillis() + millis;
		while (true) {
			looper.idle();
			if (deliver()) {
				continue;
			}
			long next = looper.getNextScheduledTaskTime().toMillis();
			long now = android.os.SystemClock.uptimeMillis();
			if (next == 0 || next > end) {
				looper.idleFor(Duration.ofMillis(Math.max(0, end - now)));
				deliver();
				return;
			}
			looper.idleFor(Duration.ofMillis(Math.max(0, next - now)));
		}
	}

	/** Starts what the app asked for since the last call, destroys what finished; true if there was anything. */
	@SuppressWarnings("unchecked")
	private boolean deliver() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
				services.put(name, controller);
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) load(intent.getComponent().getClassName()), intent).create();
			if (controller.get().isFinishing()) {
				// one that finishes in onCreate is destroyed at once, as Android does
				controller.destroy();
			} else {
				controller.start().postCreate(null).resume().visible().topActivityResumed(true);
			}
			controllers.add(controller);
			activities.add(controller.get());
		}
		// a finished activity is destroyed, as Android does
		for (ActivityController<? extends Activity> controller : controllers) {
			if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
				any = true;
				controller.pause().stop().destroy();
			}
		}
		return any;
	}

	private static Class<?> load(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : (T) controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T activity(Class<T> cls) {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (cls.isInstance(activities.get(i))) {
				return (T) activities.get(i);
			}
		}
		return null;
	}
}
