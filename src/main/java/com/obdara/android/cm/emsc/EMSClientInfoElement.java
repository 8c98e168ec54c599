/*
 * One typed value in the client information map. Type constants below EMS_TYPE_MAX are the range
 * solicitUrl walks; the AS_ constants, from 1001 up, lie outside it. value() returns URL types
 * unchanged and UTF-8 form-encodes all other types so they fit in a query string.
 */
package com.obdara.android.cm.emsc;

import com.obdara.android.cm.ESLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EMSClientInfoElement {

    // ems spec types
    static final int EMS_URL = 1;
    static final int EMS_XPI = 2;
    static final int EMS_XCG = 3;
    static final int EMS_XSO = 4;
    
    static final int EMS_XCV = 5;
    static final int EMS_XOS = 6;
    static final int EMS_XLG = 7;
    static final int EMS_OSID = 8;
    
    static final int EMS_IMEI = 9;
    static final int EMS_IMSI = 10;
    static final int EMS_CGMI = 11;
    static final int EMS_CGMM = 12;
    static final int EMS_CGMR = 13;
    static final int EMS_BEARER = 14;
    static final int EMS_MAC_ADDRESS = 15;
    static final int EMS_CN = 17;
    static final int EMS_HOMEN = 16;
    static final int EMS_SSID = 18;
    static final int EMS_MAC = 19;

    // ems local admin rights
    static final int EMS_LOCAL_ADMIN_RIGHTS = 20;

    // ems xun
    static final int EMS_XUN = 21;
    
    // ems test mode
    static final int EMS_TEST = 22;

    // ems guid
    static final int EMS_GUID = 23;

    /**
     * Exclusive bound of the solicitUrl loop, so types 1 to 24 are visited; any new EMS type needs
     * a number below this to reach the URL.
     */
    static final int EMS_TYPE_MAX = 25;

    // extra application types, not belonging EMS spec
    private static final int AS_URL = 1001;
    static final int AS_CUSTOMER = 1002;
    static final int AS_PRODUCT = 1003;
    static final int AS_IMSI = 1004;
    static final int AS_IMEI = 1005;
    static final int AS_MEID = 1006;
    static final int AS_MAC = 1007;
    static final int AS_DRDID = 1008;

    private int type;
    private String value;
    

    EMSClientInfoElement(int aType, String aValue) {
        if (ESLog.on)
            ELog.i("EMSClientInfoElement.init " + aType + ": " + aValue);
        
        type = aType;
        value = aValue;
    }

    String value() {
        String ret;

        switch (type) {
        case EMS_URL:
        case AS_URL:
            ret = value;
            break;
            
        default:
            try {
                // URLEncoder uses form encoding, so for example "a b&c" becomes "a+b%26c".
                ret = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (ESLog.on)
                    ELog.i("encodeUrl: " + value + e.getMessage());
                // UTF-8 is a charset every Java platform must support, so this raw-value fallback
                // is not expected to run.
                ret = value;
            }
        }
        
        return ret;
    }

    int type() {
        return type;
    }

    @Override
    public String toString() {
        // Debug form with the unencoded value, for example type 9 and value "x" give "9:x".
        return Integer.toString(type) + ":" + value;
    }
}
