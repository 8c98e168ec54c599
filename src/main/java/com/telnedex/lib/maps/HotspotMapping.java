/*
 * Hotspot lookup whose closest-hotspots query ignores its arguments and returns null; the
 * all-pricing constant is also null.
 */
package com.telnedex.lib.maps;

import com.telnedex.common.Hotspot;

import java.util.Vector;

public class HotspotMapping{
	public static final String PRICING_LEVEL_ALL=null;
	public Vector<Hotspot> getClosestHotspots(double latitude,double longitude,int count,String pricingLevel, boolean fetchContent){
		return null;
	}
}
