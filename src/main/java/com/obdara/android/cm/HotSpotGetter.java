/*
 * Gathers hotspots within a range of a location into a HotSpotList from two sources: a KML file
 * read from a URL, then the HotspotMapping library. The TelnedexAdapter is built on a background
 * thread started by the constructor, so get skips the second source until that thread has finished
 * and the adapter reports it is initialized.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.hotspot.GeoLocation;
import com.obdara.android.cm.hotspot.HotSpot;
import com.obdara.android.cm.hotspot.HotSpotList;
import com.obdara.android.cm.hotspot.KmlParser;
import com.telnedex.common.Hotspot;
import com.telnedex.lib.maps.HotspotMapping;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

public class HotSpotGetter {

	/**
	 * volatile so the assignment made on the init thread becomes visible to callers of get.
	 */
	private volatile TelnedexAdapter mTelnedexAdapter = null;

	private Context ctx;

	private String dir;

	public HotSpotGetter(final Context ctx, final String dir) {
		this.ctx = ctx;
		this.dir = dir;

		Thread init = new Thread(new Runnable() {
			@Override
			public void run() {
				mTelnedexAdapter = new TelnedexAdapter(ctx, dir);
			}
		});
		init.start();
	}

	public HotSpotList get(GeoLocation location, double range, String kmlUrl, int maxCount) {
		HotSpotList hl = new HotSpotList(maxCount, location);

		ConfigXmlParser cfg = ConfigXmlParser.getConfigXmlParser(ctx);

		int operatorHotspotLimit = cfg.itemInt("hotspotLimit", 20);
		int i = 0;
		InputStream kmlStream = null;
		try {
			URL url = new URL(kmlUrl);
			kmlStream = url.openStream();
			for (HotSpot h : KmlParser.parse(kmlStream)) {
				if (location.distanceTo(h.getGeoPoint()) <= range) {
					hl.add(h);
					++i;
					// Only in-range entries count toward the limit; with the default 20 and 50
					// nearby entries, the first 20 in file order are kept.
					if (i >= operatorHotspotLimit) break;
				}
			}
		} catch (Exception ex) {
			// A failed download or parse ends the KML pass but keeps the hotspots already added.
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "Failed to load KML: " + ex.getMessage());
		} finally {
			if (kmlStream != null) {
				try {
					kmlStream.close();
				} catch (IOException e) {
					if(ESLog.on) Log.e(GlobalDefinitions.TAG, "" + e.getMessage());
				}
			}
		}

		if (mTelnedexAdapter != null && mTelnedexAdapter.telnedexInitialized()){
			final int telnedexHotspots = cfg.itemInt("telnedexHotspots");
			// A value of zero or less disables the second source.
			if (telnedexHotspots > 0) {
				HotspotMapping hm;
				try {
					hm = new HotspotMapping();
					Vector<Hotspot> hs = hm.getClosestHotspots(location.getLatAsDouble(), location.getLngAsDouble(), telnedexHotspots,
							HotspotMapping.PRICING_LEVEL_ALL, true);
					if (hs != null) {
						for (Hotspot h : hs) {
							if (location.distanceTo(new GeoPoint(h.getLatitude(), h.getLongitude())) <= range) {
								HotSpot hotSpot = new HotSpot(h.getLatitude(), h.getLongitude());
								hl.add(hotSpot);
							}
						}
					}
				} catch (Exception e) {
					Log.e(GlobalDefinitions.TAG, "" + e.getMessage());
				}
			}
		}
		

		return hl;
	}	
}
