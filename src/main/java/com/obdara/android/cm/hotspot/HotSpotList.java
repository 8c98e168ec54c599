package com.obdara.android.cm.hotspot;

import java.util.ArrayList;

/**
 * The hotspots nearest to a location, nearest first, at most maxCount of them.
 */
public class HotSpotList extends ArrayList<HotSpot> {
	private static final long serialVersionUID = 1L;
	private final int maxCount;
	private final GeoLocation location;

	public HotSpotList(int maxCount, GeoLocation location) {
		this.maxCount = maxCount;
		this.location = location;
	}

	/**
	 * Adds the hotspot in distance order; past maxCount the farthest one is dropped.
	 */
	@Override
	public boolean add(HotSpot hotSpot) {
		double distance = location.distanceTo(hotSpot.getGeoPoint());
		int i = 0;
		while (i < size() && location.distanceTo(get(i).getGeoPoint()) <= distance) {
			i++;
		}
		add(i, hotSpot);
		if (size() > maxCount) {
			remove(size() - 1);
		}
		return i < maxCount;
	}
}
