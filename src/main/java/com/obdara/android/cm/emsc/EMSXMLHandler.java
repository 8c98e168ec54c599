/*
 * SAX handler that collects release entries from XML. startElement records the element name,
 * characters stores the element's text into the current EmsReleaseItem under Url, Version,
 * ReleaseId or Size, matched ignoring case, and endElement moves the item into mReleases once all
 * four fields are set. The four fields may come in any order within an entry.
 */
package com.obdara.android.cm.emsc;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EMSXMLHandler extends DefaultHandler {
    private String currentElement = "";
    /** The text of the current element so far: a parser may hand it over in several chunks. */
    private StringBuilder text = new StringBuilder();
    public Vector<EmsReleaseItem> mReleases = new Vector<EmsReleaseItem>();

    private EmsReleaseItem mReleaseItem = null;

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // The item is created on the first text, even whitespace between tags, and reused until it
        // is complete.
        if (mReleaseItem == null) {
            mReleaseItem = new EmsReleaseItem();
        }

        // Each chunk is appended and the field is set again to the whole text so far, so after the
        // last chunk it holds the full value; whitespace-only text sets nothing.
        String chars = text.append(ch, start, length).toString();
        if (chars.trim().length() != 0) {
            if (currentElement.equalsIgnoreCase("Url")) {
                mReleaseItem.url = chars;
            } else
            if ("Version".equalsIgnoreCase(currentElement)) {
                mReleaseItem.version = chars;
            } else
            if ("ReleaseId".equalsIgnoreCase(currentElement)) {
                mReleaseItem.releaseId = chars;
            } else
            if ("Size".equalsIgnoreCase(currentElement)) {
                mReleaseItem.size = chars;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Resetting here keeps text that follows a closing tag out of the next element's value.
        text.setLength(0);
        if (mReleaseItem != null && mReleaseItem.filled()) {
            mReleases.add(mReleaseItem);
            mReleaseItem = null;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        currentElement = localName;
        text.setLength(0);
    }
}
