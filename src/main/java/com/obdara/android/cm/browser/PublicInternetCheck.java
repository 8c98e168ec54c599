package com.obdara.android.cm.browser;

import com.obdara.android.cm.emsc.EMSClient;
import com.obdara.android.cm.wispr.WisprConnectionChecker;

/**
 * Tells whether the open internet answers, i.e. the captive portal has been passed.
 */
public class PublicInternetCheck {

	public static boolean isInternetAccessible() {
		return new WisprConnectionChecker(EMSClient.getHttpClient(false)).isHttpConnectionAvailable();
	}
}
