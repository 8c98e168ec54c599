package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import com.obdara.android.cm.UpdaterService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Stand-in for the part of Android's system server that Robolectric leaves to its caller: it
 * makes the app's data folder as an install does, starts the services and activities that the
 * app asks for (and destroys the activities that finish), hands a bound service's binder to its
 * clients, and runs the main looper on Robolectric's clock.
 */
public class AndroidHost {
	public static final File DATA_DIR = new File("/data/data/com.obdara.android.cm");
	/** Shared storage, which a device shows at /sdcard: here a link to this folder. */
	public static final File SDCARD = new File("/data/media/0");

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Activity> activities = new ArrayList<Activity>();
	/** Activities of other apps (installer, browser...) that the app asked for: kept, not started. */
	public final List<Intent> external = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId = 0;

	public AndroidHost() {
		delete(DATA_DIR);
		new File(DATA_DIR, "files").mkdirs();
		new File(DATA_DIR, "databases").mkdirs();
		delete(SDCARD);
		SDCARD.mkdirs();
		try {
			Files.createSymbolicLink(Paths.get("/sdcard"), SDCARD.toPath());
		} catch (IOException e) {
			// made by an earlier run
		}
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		UpdaterService.dc = null; // made once per process, with the cell listener: the app starts in a new process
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

	/** Writes the app's own config file (files/config.xml), where EMS puts it. */
	public void config(String xml) throws IOException {
		FileOutputStream out = app.openFileOutput("config.xml", 0);
		out.write(xml.getBytes());
		out.close();
	}

	public void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		run(0);
	}

	/** Associates Wi-Fi with this network, as the Wi-Fi service does, and sends the connectivity change. */
	public void connectWifi(String ssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(networkId);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Runs the main looper until done holds while the app's own threads work in real time (at most 20 s). */
	public void runUntil(BooleanSupplier done) {
		if (!runUntil(done, 20000)) {
			throw new AssertionError("timed out");
		}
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

	/**
	 * Fires the app's alarm for this action as the alarm manager does when it is due (the app sets
	 * its alarms in wall-clock time, which Robolectric's clock does not reach); returns its time.
	 */
	@SuppressWarnings("deprecation")
	public long fireAlarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarms.fireAlarm(alarm);
				run(0);
				return alarm.getTriggerAtMs();
			}
		}
		throw new IllegalStateException("no alarm set for " + action);
	}

	/**
	 * Runs the main looper until done holds, for the app's background threads (which run in real
	 * time) at most realMillis of real time; true if it came to hold.
	 */
	public boolean runUntil(BooleanSupplier done, long realMillis) {
		for (long waited = 0; !done.getAsBoolean(); waited += 20) {
			if (waited > realMillis) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			run(0);
		}
		return true;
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
			if (intent.getComponent() == null) {
				external.add(intent);
				continue;
			}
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

	/** Binds to the service as the app's clients do and returns its binder. */
	public IBinder bind(Class<? extends Service> cls) {
		final IBinder[] binder = new IBinder[1];
		app.bindService(new Intent(app, cls), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		run(0);
		return binder[0];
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
