/*
 * Holds one roamer entry from the operator list: its id, realm id, SSIDs in document order, name,
 * password, EAP value and integer flags. Roam-in and roam-out start from configuration values, or
 * -32768 when the configuration has no such item, and parsed elements overwrite them.
 */
package com.obdara.android.cm.wispr.operatorlist;

import android.content.Context;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.util.ArrayList;

public class OperatorSsidData {

    int trusted;
    String realmId = null;
    String id = null;
    ArrayList<String> ssidList = new ArrayList<String>(1);
    String name = null;
    public int roam_in = -32768;
    public int roam_out = -32768;
    int provisioned = 1;
    String password = "";

    public String eap = "";
    OperatorSsidData(Context context) {
        roam_in = ConfigXmlParser.getConfigXmlParser(context).itemInt("roam_in", -32768);
        roam_out = ConfigXmlParser.getConfigXmlParser(context).itemInt("roam_out", -32768);
    }
}
