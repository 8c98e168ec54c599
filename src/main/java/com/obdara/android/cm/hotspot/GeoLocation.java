package com.obdara.android.cm.hotspot;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * A location in micro-degrees that measures its distance to other points.
 */
public class GeoLocation extends GeoPoint {

	public GeoLocation(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}

	public double getLatAsDouble() {
		return getLatitudeE6() / 1E6;
	}

	public double getLngAsDouble() {
		return getLongitudeE6() / 1E6;
	}

	/**
	 * @return the distance to the point in metres
	 */
	public double distanceTo(GeoPoint point) {
		float[] results = new float[1];
		Location.distanceBetween(getLatAsDouble(), getLngAsDouble(),
				point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, results);
		return results[0];
	}
}
