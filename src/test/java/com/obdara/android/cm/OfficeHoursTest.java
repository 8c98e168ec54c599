/*
 * Checks that OfficeHours treats Saturday as having no office hours even when 0000-2400 is
 * configured. It also checks that from 06:00 on a weekend day, the minutes to the next 09:00 start
 * run to Monday.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.config.OfficeHours;

import host.AndroidHost;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfficeHoursTest {

	@Test
	public void weekendsHaveNoOfficeHoursAndTheNextOneIsOnMonday() throws Exception {
		AndroidHost host = new AndroidHost();
		host.config("<config><officehours>0000-2400</officehours></config>");
		// Reloading makes the parser read the officehours value just written.
		ConfigXmlParser.reloadConfigXmlParser(host.app);
		// the phone's clock shows the coming Saturday
		TimeZone zone = TimeZone.getDefault();
		// Counts days from today to Saturday, from 0 to 6: on a Wednesday, (7 - 4 + 7) % 7 = 3.
		int days = (Calendar.SATURDAY - Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 7) % 7;
		// Moving the zone offset forward by that many days makes Calendar report Saturday while
		// the real clock stays the same.
		TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + days * 86400000, "Saturday"));
		try {
			assertFalse(new OfficeHours(host.app).isOfficeHour());
		} finally {
			// The default zone is restored in finally, so the steps below and later tests see the
			// real day.
			TimeZone.setDefault(zone);
		}

		// 06:00 on Saturday and on Sunday, office 09:00-17:00: the next start is Monday 09:00
		OfficeHours hours = new OfficeHours(host.app);
		hours.doUpdate(360, Calendar.SATURDAY, "0900-1700");
		// From 06:00 Saturday it is 180 minutes to 09:00, plus two days of 1440 minutes to reach
		// Monday.
		assertEquals(2 * 1440 + 180, hours.minutesToNextOfficeHour());
		hours.doUpdate(360, Calendar.SUNDAY, "0900-1700");
		// From Sunday, only one day of 1440 minutes is added to the 180.
		assertEquals(1440 + 180, hours.minutesToNextOfficeHour());
	}
}
