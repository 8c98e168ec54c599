/*
 * Public fields, all null until assigned, grouping a WisprStatus with two HttpClient instances.
 */
package com.obdara.android.cm;

import com.obdara.android.cm.wispr.WisprStatus;

import org.apache.http.client.HttpClient;

public class WisprData {
	public WisprStatus wisprStatus = null;
	public HttpClient httpClientNoRedirect = null;
	public HttpClient httpClientRedirect = null;
}
