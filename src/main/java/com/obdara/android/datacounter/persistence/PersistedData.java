/*
 * Holds one named record: uptime plus received and sent totals.
 */
package com.obdara.android.datacounter.persistence;

public class PersistedData {
	public String name;
	public long timeUp;
	public long totalRx;
	public long totalTx;

}
