/*
 * Builds, from operator-list XML, a map from realm ids to realm text, a map from roamer ids to
 * OperatorSsidData, and a list of the same entries in document order. startElement creates the
 * maps and opens a new roamer entry. characters captures text for the element just opened.
 * endElement copies that text into the open entry or the realm map by local name, and closing
 * WLANRoamer commits the entry to both the map and the list. currentId, currentValue and opersid
 * carry state across callbacks. endElement matches names ignoring case, while startElement needs
 * exact case.
 */
package com.obdara.android.cm.wispr.operatorlist;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OperatorXMLHandler parses operatorlist XML file.
 */
public class OperatorXMLHandler extends DefaultHandler {
    private static final String TAG = "EasySmart";
    /**
     * Set by each start tag and cleared by the first characters call or any end tag, so only text
     * right after an opening tag is captured.
     */
    private Boolean currentElement = false;
    private String currentId = null;
    /**
     * Not reset between elements, so an element with no text receives whatever text was captured
     * last.
     */
    private String currentValue = null;
    private WlanRoamerMap roamerMap = null;
    private WlanRealmMap realmMap = null;
    private OperatorSsidData opersid = null;
    private Context context;
    Vector<OperatorSsidData> opers;

    OperatorXMLHandler(Context context) {
        this.context = context;
    }

    public WlanRoamerMap getRoamerMap() {

        return roamerMap;
    }

    public WlanRealmMap getRealmMap() {
        return realmMap;
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        if (ESLog.on) {
            Log.e("EasySmart", "xxxxxxxxxxxxxxxxxxxxxxxxx " + e.toString());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Created lazily, so any document with at least one element yields a list, even one with
        // no roamers.
        if (opers == null) {
            opers = new Vector<OperatorSsidData>();
        }
        currentElement = true;

        if (ESLog.on) {
            Log.i("EasySmart", "xxxxxxxxxxxxxxxxxxxxxxxxx " + localName);
        }

        // A second WLANRoamerMap element replaces the earlier map and drops its entries.
        if (localName.equals("WLANRoamerMap")) {
            roamerMap = new WlanRoamerMap();
        } else if (localName.equals("WLANRealmMap")) {
            realmMap = new WlanRealmMap();
        } else if (localName.equals("WLANRealm")) {
            // currentId is shared with roamers; a realm's Id is consumed when its Realm end tag
            // stores the text.
            currentId = attributes.getValue("Id");

        } else if (localName.equals("WLANRoamer")) {
            currentId = attributes.getValue("Id");
            // Each WLANRoamer opens a fresh entry that gets its roam defaults from configuration.
            opersid = new OperatorSsidData(context);
            opersid.id = currentId;
        }
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        if (ESLog.on) {
            Log.i("EasySmart", "fatal " + e);
        }
        // DefaultHandler rethrows here, ending the parse, whereas error above only logs, so
        // recoverable errors let parsing continue.
        super.fatalError(e);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        currentElement = false;
        // Requires realmMap to exist already, that is, an earlier WLANRealmMap start tag.
        if (localName.equalsIgnoreCase("Realm")) {
            if (currentId != null) {
                realmMap.put(currentId, currentValue);
                currentId = null;
            }
        } else if (localName.equalsIgnoreCase("RealmId")) {
            if (opersid != null) {
                opersid.realmId = currentValue;
            }
        } else if (localName.equalsIgnoreCase("Roam-In")) {
            if (opersid != null) {
                // A null or non-numeric value throws NumberFormatException and keeps the value
                // from configuration; for example, "high" leaves -32768 when configuration has no
                // roam_in item.
                try {
                    opersid.roam_in = Integer.parseInt(currentValue);
                } catch (NumberFormatException e) {
                    if (ESLog.on) {
                        Log.e("EasySmart", "Roam-In priority element could not be converted to integer");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("Roam-Out")) {
            if (opersid != null) {
                try {
                    opersid.roam_out = Integer.parseInt(currentValue);
                } catch (NumberFormatException e) {
                    if (ESLog.on) {
                        Log.e("EasySmart", "Roam-Out priority element could not be converted to integer");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("Trusted")) {
            if (opersid != null) {
                try {
                    // trusted stays 0 when the element is missing or unparsable.
                    opersid.trusted = Integer.parseInt(currentValue);
                } catch (NumberFormatException e) {
                    if (ESLog.on) {
                        Log.e("EasySmart", "Trusted element could not be converted to integer");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("Provisioned")) {
            if (opersid != null) {
                try {
                    opersid.provisioned = Integer.parseInt(currentValue);
                } catch (NumberFormatException e) {
                    if (ESLog.on) {
                        Log.e("EasySmart", "Provisioned element could not be converted to integer");
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("SSID")) {
            if (opersid != null) {
                // Each SSID element appends in order, and duplicates are kept.
                opersid.ssidList.add(currentValue);
            }
        } else if (localName.equalsIgnoreCase("Name")) {
            if (opersid != null) {
                opersid.name = currentValue;
            }
        } else if (localName.equalsIgnoreCase("Password")) {
            if (opersid != null) {
                opersid.password = currentValue;
            }
        } else if (localName.equalsIgnoreCase("EAP")) {
            if (opersid != null) {
                opersid.eap = currentValue;
            }
        } else if (localName.equalsIgnoreCase("Prio")) {
            // ignore,not needed.
        } else if (localName.equalsIgnoreCase("WLANRoamer")) {
            if (ESLog.on) {
                Log.i(TAG, "WLANRoamer end");
            }
            // The entry is committed only when both an Id attribute and an open entry exist. A
            // repeated Id replaces the map value, but the list still gets both entries.
            if (currentId != null && opersid != null) {
                roamerMap.put(currentId, opersid);
                opers.add(opersid);
                currentId = null;
                // Clearing opersid makes field elements that appear after the roamer closes, and
                // before the next one opens, have no effect.
                opersid = null;
            } else if (ESLog.on) {
                Log.e(TAG, "Failed to add WLANRoamer entry");
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (currentElement) {
            // SAX may deliver text in several chunks, and the flag is cleared after the first, so
            // text split as "ab" and "c" is stored as "ab".
            currentValue = new String(ch, start, length);
            currentElement = false;
        }
    }

    @Override
    public void startDocument() throws SAXException {
        if (ESLog.on) {
            Log.i("EasySmart", "startdocument ");
        }
        super.startDocument();
    }

    @Override
    public void endDocument() throws SAXException {
        if (ESLog.on) {
            Log.i("EasySmart", "xxxxxxxxxxxxxxxxxxxxxxxxx end document");
        }
        super.endDocument();
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        if (ESLog.on) {
            Log.i(TAG, "skipped entitity " + name);
        }
        super.skippedEntity(name);
    }


}
