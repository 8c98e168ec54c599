/*
 * Empty marker interface; it declares no members.
 */
package com.obdara.android.cm.emsc;

public interface DeviceInfo {
}
