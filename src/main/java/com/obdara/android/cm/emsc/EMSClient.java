package com.obdara.android.cm.emsc;

import android.util.Log;

import com.obdara.android.cm.ESLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Talks to the EMS server: sends the solicit and hands out http clients.
 */
public class EMSClient {

	/**
	 * Create and return a http client
	 * @param redirect if true client returned will redirect, else not
	 * @return the client
	 */
	public static HttpClient getHttpClient(boolean redirect) {
		HttpParams params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, redirect);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf-8");
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	/**
	 * Sends the solicit of the client info.
	 * @return the reply body, "" when the server can not be reached
	 */
	public String solicit(EMSClientInfo info) {
		String reply = "";
		try {
			HttpResponse response = getHttpClient(false).execute(new HttpGet(info.solicitUrl()));
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reply = EntityUtils.toString(entity);
			}
		} catch (Exception e) {
			if (ESLog.on) Log.e("EasySmart", "solicit failed: " + e.getMessage());
		}
		return reply;
	}
}
