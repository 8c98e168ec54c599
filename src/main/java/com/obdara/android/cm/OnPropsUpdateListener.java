/*
 * Callback that is handed a Props instance through onPropsUpdate.
 */
package com.obdara.android.cm;

public interface OnPropsUpdateListener {
    public void onPropsUpdate(Props p);
}
