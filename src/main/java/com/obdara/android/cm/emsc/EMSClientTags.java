/*
 * Maps element type numbers to the parameter names that EMSClientInfo.solicitUrl writes before
 * each value. Keys are boxed Integers, so an int lookup autoboxes to a match, while a type with no
 * entry, such as EMS_URL, gives null.
 */
package com.obdara.android.cm.emsc;

import java.util.HashMap;

public class EMSClientTags extends HashMap<Object, Object> {

    /**
     * Fixed serialization version for this HashMap subclass.
     */
    private static final long serialVersionUID = 2537190970791768839L;

    public EMSClientTags() {
        put(EMSClientInfoElement.EMS_XPI, new String("xpi"));
        put(EMSClientInfoElement.EMS_XCG, new String("xcg"));
        put(EMSClientInfoElement.EMS_XSO, new String("xso"));

        put(EMSClientInfoElement.EMS_XCV, new String("xcv"));
        put(EMSClientInfoElement.EMS_XOS, new String("xos"));
        put(EMSClientInfoElement.EMS_XLG, new String("xlg"));
        put(EMSClientInfoElement.EMS_OSID, new String("osid"));

        put(EMSClientInfoElement.EMS_IMEI, new String("imei"));
        put(EMSClientInfoElement.EMS_IMSI, new String("imsi"));
        put(EMSClientInfoElement.EMS_CGMI, new String("cgmi"));
        put(EMSClientInfoElement.EMS_CGMM, new String("cgmm"));
        put(EMSClientInfoElement.EMS_CGMR, new String("cgmr"));
        put(EMSClientInfoElement.EMS_BEARER, new String("bearer"));
        // EMS_MAC_ADDRESS and EMS_MAC share this name; EMSClientInfo fills only EMS_MAC.
        put(EMSClientInfoElement.EMS_MAC_ADDRESS, new String("mac_address"));
        put(EMSClientInfoElement.EMS_CN, new String("current_network"));
        put(EMSClientInfoElement.EMS_HOMEN, new String("home_network"));
        put(EMSClientInfoElement.EMS_SSID, new String("ssid"));
        put(EMSClientInfoElement.EMS_MAC, new String("mac_address"));
        put(EMSClientInfoElement.EMS_LOCAL_ADMIN_RIGHTS, new String("local_admin_rights"));
        put(EMSClientInfoElement.EMS_XUN, new String("xun"));

        // EMS_GUID has a name here, but EMSClientInfo never stores a GUID element, so it never
        // appears in the URL.
        put(EMSClientInfoElement.EMS_GUID, new String("guid"));
        put(EMSClientInfoElement.EMS_TEST, new String("test"));

        // extra application types, not belonging EMS spec
        put(EMSClientInfoElement.AS_CUSTOMER, new String("cid"));
        // The AS_ keys are numbered from 1002 up, above the solicitUrl loop range, so that loop
        // never reaches these names.
        put(EMSClientInfoElement.AS_PRODUCT, new String("pid"));
        put(EMSClientInfoElement.AS_IMSI, new String("imsi"));
        put(EMSClientInfoElement.AS_IMEI, new String("imei"));
        put(EMSClientInfoElement.AS_MEID, new String("meid"));
        put(EMSClientInfoElement.AS_MAC, new String("mac"));
        put(EMSClientInfoElement.AS_DRDID, new String("drdid"));
    }
}
