/*
 * Checks two library paths. HotSpotGetter reads a KML file and returns a HotSpotList around a
 * location. BalanceParser splits a balance XML into its fields and is handed over through a
 * BalanceCallback.
 */
package com.obdara.android.cm;

import static org.junit.Assert.assertEquals;

import com.obdara.android.cm.hotspot.GeoLocation;
import com.obdara.android.cm.hotspot.HotSpotList;

import host.AndroidHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void hotSpotsWithinRangeUpToTheLimitNearestFirst() throws Exception {
		AndroidHost host = new AndroidHost();
		host.config("<config><hotspotLimit>2</hotspotLimit></config>");
		// about 500 m, 50 km, 100 m and 10 m north of the location
		File kml = new File(host.app.getFilesDir(), "hotspots.kml");
		FileOutputStream out = new FileOutputStream(kml);
		// Each placemark gives longitude 24.94 first and the chosen latitude second, the order
		// KmlParser reads.
		out.write(("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>" + placemark("60.1745") + placemark("60.62")
				+ placemark("60.1709") + placemark("60.17009") + "</Document></kml>").getBytes());
		out.close();
		HotSpotGetter getter = new HotSpotGetter(host.app, new File(host.app.getFilesDir(), "telnedex").getPath());
		// The location in micro-degrees: latitude 60.17, longitude 24.94.
		GeoLocation here = new GeoLocation(60170000, 24940000);

		// The expected values are the latitudeE6 of the returned hotspots in list order: the
		// points about 100 m and 500 m north.
		assertEquals("[60170900, 60174500]", latitudes(getter.get(here, 1000, kml.toURI().toString(), 5)));
		// With a last argument of 1, only the point about 100 m north is returned.
		assertEquals("[60170900]", latitudes(getter.get(here, 1000, kml.toURI().toString(), 1)));
	}

	private static String placemark(String lat) {
		return "<Placemark><Point><coordinates>24.94," + lat + ",0</coordinates></Point></Placemark>";
	}

	private static String latitudes(HotSpotList list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			// Only latitudes are compared, since every placemark shares the same longitude.
			s.append(i == 0 ? "" : ", ").append(list.get(i).getGeoPoint().getLatitudeE6());
		}
		return "[" + s + "]";
	}

	@Test
	public void balanceXmlIsParsedIntoItsFields() {
		final BalanceParser[] got = new BalanceParser[1];
		// The lambda keeps the parser it receives so the test can read it after the callback
		// returns.
		BalanceCallback callback = balance -> got[0] = balance;
		callback.Balance(new BalanceParser("<?xml version=\"1.0\"?><balance><balance_left>12.50</balance_left>"
				+ "<currency>EUR</currency><period_start>2024-01-01</period_start><period_end>2024-01-31</period_end>"
				+ "<voice_calls>42</voice_calls><data_usage>1.2 GB</data_usage></balance>"));
		BalanceParser b = got[0];
		// Each accessor must give its element's text unchanged, so the joined string repeats the
		// XML values in order.
		assertEquals("12.50 EUR 2024-01-01 2024-01-31 42 1.2 GB", b.left() + " " + b.currency() + " " + b.periodStart() + " "
				+ b.periodEnd() + " " + b.voiceCalls() + " " + b.dataUsage());
	}
}
