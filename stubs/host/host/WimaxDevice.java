package host;

import android.app.Application;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for a WiMAX phone's radio: the object such a phone hands out for
 * getSystemService("wimax"), which these machines lack. It only holds the radio's on/off state.
 * install() makes the app's context hand it out and sets the product name (SPH-D700) under which
 * WimaxManager looks for isWimaxEnabled/setWimaxEnabled.
 */
public class WimaxDevice {
	private boolean enabled = false;

	public boolean isWimaxEnabled() {
		return enabled;
	}

	public void setWimaxEnabled(boolean on) {
		enabled = on;
	}

	public static WimaxDevice install(Application app) {
		WimaxDevice device = new WimaxDevice();
		ShadowBuild.setProduct("SPH-D700");
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("wimax", device);
		return device;
	}
}
