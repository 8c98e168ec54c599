package com.obdara.android.cm.wispr.operatorlist;

import java.util.HashMap;

/**
 * WlanRealmMap
 */
public class WlanRealmMap extends HashMap<String, String> {

    /**
     * long serialVersionUID
     */
    private static final long serialVersionUID = 1L;

}
