/*
 * Checks that a busy-hour start at 20 percent battery, below the configured minimum, leaves both
 * WiMAX and Wi-Fi off for six minutes.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BusyHourLowBatteryTest extends BusyHourHost {

	@Test
	public void busyHourBelowMinbatterySwitchesNothingOn() {
		start("Y", 20); // minbattery 25
		fireAlarm("com.obdara.android.cm.BusyhourStart");
		host.run(6 * 60 * 1000);
		assertFalse(wimax.isWimaxEnabled());
		assertFalse(wifi.isWifiEnabled());
	}
}
