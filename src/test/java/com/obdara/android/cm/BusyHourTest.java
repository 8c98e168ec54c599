/*
 * Checks busy-hour switching on the bts row that BusyHourHost writes. For a GSM cell with wimax
 * flag Y, WiMAX must turn on at 12:30 and Wi-Fi after the stationary wait, and both must turn off
 * after the 13:30 end. A CDMA cell matched on base_id, sid and nid must also get WiMAX.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;

public class BusyHourTest extends BusyHourHost {

	@Test
	public void busyHourOfGsmCellSwitchesWimaxAndWifiOnAndItsEndOff() {
		start("Y", 80);
		assertEquals(1230, fireAlarm("com.obdara.android.cm.BusyhourStart"));
		assertTrue(wimax.isWimaxEnabled());
		assertFalse(wifi.isWifiEnabled());
		host.run(5 * 60 * 1000 + 1000); // busyhour_stationary_time
		assertTrue(wifi.isWifiEnabled());
		assertEquals(1330, fireAlarm("com.obdara.android.cm.BusyhourEnd"));
		assertFalse(wimax.isWimaxEnabled());
		host.run(2 * 60 * 1000); // the Wi-Fi it switched on is switched off while nothing connects
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void busyHourOfCdmaCellSwitchesWimaxOn() {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(301, 0, 0, 22, 5);
		// The row values follow the column list, base_id 301, sid 22 and nid 5, which match the
		// cell's base station, system and network ids.
		start(cell, "base_id, sid, nid", new Object[] { 301, 22, 5, 1230, 1330, "Y" }, 80);
		assertEquals(1230, fireAlarm("com.obdara.android.cm.BusyhourStart"));
		assertTrue(wimax.isWimaxEnabled());
	}
}
