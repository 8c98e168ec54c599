/*
 * Fills the client information map from configuration and device properties and turns it into a
 * request URL. The constructor copies each property it knows into the map under its element type,
 * skipping absent ones. solicitUrl then walks types from EMS_URL up to EMS_TYPE_MAX and appends
 * each stored element as a name=value pair, taking names from EMSClientTags and encoded values
 * from EMSClientInfoElement.value.
 */
package com.obdara.android.cm.emsc;

import android.content.Context;

import com.obdara.android.cm.ESLog;

public class EMSClientInfo extends ClientInfoBase {

    EMSClientInfo(Context aContext) {
        super(aContext);
        // The order of these puts does not shape the URL, because solicitUrl walks by type number,
        // not by insertion.
        putElement(EMSClientInfoElement.EMS_URL, getConfigurationInfo("ems_url"));
        putElement(EMSClientInfoElement.EMS_XPI, getConfigurationInfo("ems_xpi"));
        putElement(EMSClientInfoElement.EMS_XCG, getConfigurationInfo("ems_xcg"));
        putElement(EMSClientInfoElement.EMS_XSO, getConfigurationInfo("ems_xso"));
        putElement(EMSClientInfoElement.EMS_TEST, getConfigurationInfo("ems_test"));

        putElement(EMSClientInfoElement.EMS_XCV, getDeviceInfo("ems_xcv"));
        putElement(EMSClientInfoElement.EMS_XOS, getDeviceInfo("ems_xos"));
        putElement(EMSClientInfoElement.EMS_CGMI, getDeviceInfo("ems_cgmi"));
        putElement(EMSClientInfoElement.EMS_CGMM, getDeviceInfo("ems_cgmm"));
        putElement(EMSClientInfoElement.EMS_CGMR, getDeviceInfo("ems_cgmr"));
        putElement(EMSClientInfoElement.EMS_IMSI, getDeviceInfo("imsi"));
        putElement(EMSClientInfoElement.EMS_IMEI, getDeviceInfo("imei"));
        putElement(EMSClientInfoElement.EMS_BEARER, getDeviceInfo("bearer"));
        putElement(EMSClientInfoElement.EMS_HOMEN, getDeviceInfo("home_network"));
        putElement(EMSClientInfoElement.EMS_CN, getDeviceInfo("current_network"));
        putElement(EMSClientInfoElement.EMS_SSID, getDeviceInfo("ssid"));
        putElement(EMSClientInfoElement.EMS_MAC, getDeviceInfo("mac_address"));
        putElement(EMSClientInfoElement.EMS_LOCAL_ADMIN_RIGHTS, getDeviceInfo("local_admin_rights"));
        putElement(EMSClientInfoElement.EMS_XUN, getDeviceInfo("xun"));
        putElement(EMSClientInfoElement.EMS_XLG, getDeviceInfo("ems_xlg"));

        if (ESLog.on)
            ELog.i("values " + values.size() + " " + values.toString());
    }

    @Override
    public Boolean validate() {
        Boolean valid = true;

        return valid;
    }

    @Override
    public String solicitUrl() {
        String ret = new String();
        
        int i;
        // Trace: with URL value U, XPI value P, XCV value V and nothing else stored, types 1, 2
        // and 5 contribute and the result is U + "xpi=P" + "&xcv=V"; only U is left unencoded.
        for (i = EMSClientInfoElement.EMS_URL; i < EMSClientInfoElement.EMS_TYPE_MAX; i++) {
            EMSClientInfoElement cie = get(i);    

            switch (i) {
            case EMSClientInfoElement.EMS_URL:
                ret = cie.value();
                break;
                
            case EMSClientInfoElement.EMS_XPI:
                // XPI follows the base URL directly, with no "&" inserted between them.
                ret += tags.get(i) + "=" + cie.value();
                break;
                
            default:
                // Types with no stored element are skipped, including EMS_OSID, EMS_MAC_ADDRESS
                // and EMS_GUID, which the constructor never fills.
                if (cie != null)
                    ret += "&" + tags.get(i) + "=" + cie.value();
                }
            }
        return ret;
    }
}
