/*
 * Parses a KML stream with a namespace-aware SAX handler into a list of HotSpots in document
 * order. Between the start and end events of each coordinates element, the handler buffers that
 * element's text. At the element's end it turns the first two comma-separated numbers, longitude
 * then latitude in degrees, into micro-degree integers.
 */
package com.obdara.android.cm.hotspot;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the placemarks of a KML document: each Point's "longitude,latitude[,altitude]".
 */
public class KmlParser {

	public static List<HotSpot> parse(InputStream kml) throws IOException, SAXException, ParserConfigurationException {
		final List<HotSpot> hotSpots = new ArrayList<HotSpot>();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(kml, new DefaultHandler() {
			private StringBuilder coordinates = null;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Matching uses the local name, so a namespace prefix on the element does not
				// matter.
				if ("coordinates".equals(localName)) {
					coordinates = new StringBuilder();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// The parser may deliver text in several chunks, so text is appended only while
				// inside coordinates and is joined at the end.
				if (coordinates != null) {
					coordinates.append(ch, start, length);
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if ("coordinates".equals(localName)) {
					String[] lonLat = coordinates.toString().trim().split(",");
					// Latitude is the second field: "24.94,60.1745,0" becomes HotSpot(60174500,
					// 24940000) after rounding.
					hotSpots.add(new HotSpot((int) Math.round(Double.parseDouble(lonLat[1].trim()) * 1E6),
							(int) Math.round(Double.parseDouble(lonLat[0].trim()) * 1E6)));
					coordinates = null;
				}
			}
		});
		return hotSpots;
	}
}
