/*
 * Parses an operator-list XML source with a namespace-aware SAX parser driven by an
 * OperatorXMLHandler, then keeps the handler's realm map and roamer entry list for callers. Both
 * results are assigned only when the parse completes without an exception. Any failure is logged
 * when ESLog.on is set and leaves the earlier values in place, which are null before the first
 * successful parse.
 */
package com.obdara.android.cm.wispr.operatorlist;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates the parsing handler for the operator list.
 */
public class OperatorListHandler {
    private Context context;
    WlanRealmMap wlanRealmMap = null;

    public Vector<OperatorSsidData> operssiddata;

    public OperatorListHandler(Context ctx) {
        this.context = ctx;
    }

    public WlanRealmMap getWlanRealmMap() {
        return wlanRealmMap;
    }

    public void parseContent(InputSource is) {
        OperatorXMLHandler handler = new OperatorXMLHandler(this.context);
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches elements by localName, which SAX only fills in reliably when the
            // parser is namespace-aware.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();
            // refuse external entities where the parser supports it
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            xr.setContentHandler(handler);
            xr.parse(is);
            // Null when the document had no WLANRealmMap element.
            wlanRealmMap = handler.getRealmMap();
            operssiddata = handler.opers;
        } catch (Exception e) {
            if (ESLog.on) {
                Log.e("EasySmart", "" + e.getMessage());
            }
        }

    }
}
