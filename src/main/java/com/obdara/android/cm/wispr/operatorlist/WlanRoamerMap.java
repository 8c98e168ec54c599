package com.obdara.android.cm.wispr.operatorlist;

import java.util.HashMap;

/**
 * WlanRoamerMap
 */
public class WlanRoamerMap extends HashMap<String, OperatorSsidData> {

    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1L;
}
