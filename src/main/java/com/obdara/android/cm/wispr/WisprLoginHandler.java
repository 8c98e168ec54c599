/*
 * Exposes one login reply, parsed, and whether it was a redirect.
 */
package com.obdara.android.cm.wispr;

public interface WisprLoginHandler {
	WisprParserData getWisprData();
	boolean redirected();
}
