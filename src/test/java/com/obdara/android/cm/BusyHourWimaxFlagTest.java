/*
 * Checks that a busy hour whose bts row has wimax flag N turns only Wi-Fi on after the stationary
 * wait, and leaves WiMAX off.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BusyHourWimaxFlagTest extends BusyHourHost {

	@Test
	public void busyHourWithWimaxFlagNSwitchesOnWifiOnly() {
		start("N", 80);
		fireAlarm("com.obdara.android.cm.BusyhourStart");
		host.run(5 * 60 * 1000 + 1000);
		assertTrue(wifi.isWifiEnabled());
		assertFalse(wimax.isWimaxEnabled());
	}
}
