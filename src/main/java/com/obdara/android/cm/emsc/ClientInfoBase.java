/*
 * Holds client information elements keyed by integer type and reads raw values from the
 * device-info and configuration sections of the shared EMSClientStorage. A subclass constructor
 * fetches values with getDeviceInfo or getConfigurationInfo and stores them through putElement,
 * and get reads them back by type. toString joins the text of every element in HashMap iteration
 * order, which is not insertion order.
 */
package com.obdara.android.cm.emsc;

import android.content.Context;

import com.obdara.android.cm.ESLog;

import java.util.HashMap;
import java.util.Iterator;

public class ClientInfoBase {

    /**
     * Keyed by element type, so a later put of the same type replaces the earlier element.
     */
    protected HashMap <Integer, EMSClientInfoElement> values = new HashMap <Integer, EMSClientInfoElement>();
    private EMSClientStorage storage = null;
    protected EMSClientTags tags = new EMSClientTags();

    ClientInfoBase(Context aContext) {
           
        if (ESLog.on)
            ELog.f("values " + values.size() + " " + values.toString());
        
        storage = EMSClientStorage.getInstance(aContext);
    }

    /**
     * Each call makes the storage build a fresh section object before the lookup, so repeated
     * reads do not share a cached section.
     */
    String getDeviceInfo(String aName) {
        String ret = storage.getPSection(EMSClientStorage.DEVICEINFO).getProperty(aName);

        if (ESLog.on)
            ELog.f("getDeviceInfo " + aName + " " + ret);

        return ret;
    }

    String getConfigurationInfo(String aName) {
        String ret = storage.getPSection(EMSClientStorage.CONFIGURATION).getProperty(aName);

        if (ESLog.on)
            ELog.f("getConfigurationInfo " + aName + " " + ret);

        return ret;
    }

    @Override
    public String toString() {
        if (ESLog.on)
            ELog.f("toString " + values.toString());

        String ret = new String();

        // Elements are joined with no separator, for example "9:x" and "10:y" give "9:x10:y" in
        // whichever order the map yields them.
        Iterator<Integer> iterator = values.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = iterator.next();
            ret += values.get(key).toString();
        }
        return ret;
    }

    private void put(EMSClientInfoElement aElement) {
        if (ESLog.on)
            ELog.f("put " + aElement.toString());

        values.put(aElement.type(), aElement);
    }

    EMSClientInfoElement get(int aType) {
        if (ESLog.on)
            ELog.f("get " + aType);

        return values.get(aType);
    }

    public Boolean validate() {
        Boolean valid = true;

        return valid;
    }

    public String solicitUrl() {
        String ret = new String();

        return ret;
    }

    /**
     * A null value is dropped, so an absent property leaves no entry and get returns null for that
     * type.
     */
    void putElement(int aType, String aValue) {
        if (ESLog.on)
            ELog.f("putElement " + aType + " " + aValue);

        if (aValue != null)
            put(new EMSClientInfoElement(aType, aValue));
    }
}
