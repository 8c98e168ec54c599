/*
 * Static helpers for WISPr captive portals. wisprSupported checks a fetched page for the tag
 * fragments of a WISPr gateway message. WisprLogout issues a logout GET and turns the HTTP status
 * into a WisprStatus value.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class WisprUtils {

	/**
	 * Most markers are opening fragments without a closing '>', so tags that carry attributes
	 * still match.
	 */
	private static final String KTextMessageTypeStart = "<MessageType";
	private static final String KTextMessageTypeEnd = "</MessageType";
	private static final String KTextResponseCodeStart = "<ResponseCode";
	private static final String KTextResponseCodeEnd = "<WISPAccessGatewayParam";
	private static final String KTextWISPAccessGatewayParamStart = "<WISPAccessGatewayParam";
	private static final String KTextWISPAccessGatewayParamEnd = "</WISPAccessGatewayParam>";

	private static final String TAG = "EasySmart";

	/**
	 * Returns true only when all six markers occur anywhere in the page; their order and nesting
	 * are not checked. For example, a page with both WISPAccessGatewayParam tags but no
	 * "<MessageType" gives false. pageContent must not be null.
	 */
	static Boolean wisprSupported(String pageContent) {
		Boolean ret = false;
		if (pageContent.contains(KTextWISPAccessGatewayParamStart)
				&& pageContent.contains(KTextWISPAccessGatewayParamEnd)
				&& pageContent.contains(KTextMessageTypeStart)
				&& pageContent.contains(KTextMessageTypeEnd)
				&& pageContent.contains(KTextResponseCodeStart)
				&& pageContent.contains(KTextResponseCodeEnd)) {
			ret = true;
		}
		return ret;
	}

	static int WisprLogout(HttpClient httpClient, Context context,
			String logoutUrl) {
		// Starts from LOGGED, so an empty URL, any other status, or any exception all report that
		// the user is still logged in.
		int ret = WisprStatus.LOGGED;
		if (logoutUrl.length() > 0) {
			HttpGet httpget = new HttpGet(logoutUrl);
			try {
				HttpResponse response = httpClient.execute(httpget);

				StatusLine status = response.getStatusLine();
				// Reading the entity to its end lets the client release and reuse the connection.
				EntityUtils.consume(response.getEntity());
				// Status 200, 301 or 302 counts as a completed logout.
				if (status.getStatusCode() == HttpStatus.SC_OK
						|| status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
						|| status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
					ret = WisprStatus.LOGOUT;
					if (ESLog.on)
						Log.i(TAG, "WISPr logout complete ");
				}
			} catch (Exception e) {
				if (ESLog.on)
					Log.e(TAG,
							"WISPr logout failed with exception "
									+ e.getLocalizedMessage());
			}
		}
		return ret;
	}
}
