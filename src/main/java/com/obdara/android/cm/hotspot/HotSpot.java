package com.obdara.android.cm.hotspot;

import com.google.android.maps.GeoPoint;

/**
 * A hotspot at a point given in micro-degrees.
 */
public class HotSpot {
	private final GeoPoint point;

	public HotSpot(int latitudeE6, int longitudeE6) {
		point = new GeoPoint(latitudeE6, longitudeE6);
	}

	public GeoPoint getGeoPoint() {
		return point;
	}
}
