/*
 * The first test sets the device's IMEI, IMSI and SIM operator through Robolectric's telephony
 * shadow. It then lets the clock run until the app's own timer sends a solicit, with no update
 * broadcast. It checks the URL-encoded query and the ems.log line that records it. The second test
 * feeds release XML straight into EMSXMLHandler to check that a Url containing an entity is kept
 * whole.
 */
package com.obdara.android.cm.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmsSolicitTest {

	@Test
	public void offloadTimerSolicitsWithTheDeviceFacts() throws Exception {
		EmsRun run = new EmsRun();
		TelephonyManager tm = (TelephonyManager) run.host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("244051234567890");
		shadowOf(tm).setSimOperator("24405");
		run.host.start();
		// start() has already run twelve minutes of clock, and still no solicit has gone out.
		assertTrue(run.ems.solicits.isEmpty());
		// Another 200 s of clock lets the timer fire.
		run.host.run(200 * 1000);
		run.awaitSolicits(1);
		assertEquals(1, run.ems.solicits.size());
		String query = run.ems.solicits.get(0);
		// Spaces in the config group name and the OS field are encoded as +, as in "test+group".
		assertTrue(query, query.startsWith("xpi=ES&xcg=test+group&xcv=1.0&xos=Android+"));
		assertTrue(query, query.contains("&imei=356938035643809&imsi=244051234567890&"));
		assertTrue(query, query.contains("&home_network=24405&"));
		assertTrue(EmsRun.emsLog().contains("solicit to url " + run.ems.solicitUrl() + query));
	}

	@Test
	public void releaseFieldsKeepAllTheirText() throws Exception {
		EMSXMLHandler releases = new EMSXMLHandler();
		// A SAX parser may deliver one text node in several characters() calls, for instance
		// around &amp;. The handler must join them rather than keep only the last piece.
		Xml.parse("<Releases><Release><ReleaseId>7</ReleaseId><Version>2</Version><Size>10</Size>"
				+ "<Url>http://ems.example/get?id=7&amp;f=BTS.DB</Url></Release></Releases>", releases);
		assertEquals(1, releases.mReleases.size());
		assertEquals("http://ems.example/get?id=7&f=BTS.DB", releases.mReleases.get(0).url);
	}
}
