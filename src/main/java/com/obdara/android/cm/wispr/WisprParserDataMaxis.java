/*
 * Reads a carrier login reply that is an HTML page rather than a WISPr XML block. Success is
 * decided by the presence of a fixed page name, and any error text is taken from between two fixed
 * markers.
 */
package com.obdara.android.cm.wispr;

import android.util.Log;

import com.obdara.android.cm.ESLog;

public class WisprParserDataMaxis extends WisprParserData {

    private static final String MAXISMESSAGESTART = "&errorMsg=";
    private static final String MAXISMESSAGESTOP = "<br>New User?";
    private static final String SUCCESS = "LoginSuccess.jsp";
    private static final String LOGOUTURL = "https://wifi.carrier.example/cgi-bin/authlogout";

    @Override
    public void parse(String wisprBlock) {
        if (wisprBlock != null) {
        	if (ESLog.on) Log.i("EasySmart", "Carrier WISPr login parsing");
            replyMessage = getString(MAXISMESSAGESTART, MAXISMESSAGESTOP, wisprBlock);
            
            if (ESLog.on && replyMessage != null)
            	Log.i("EasySmart", "Carrier WISPr login replyMessage : " + replyMessage);
            
            if (wisprBlock.contains(SUCCESS))
            {
            	// On success messageType is left unchanged, which is -1 for a freshly built
            	// object.
            	responseCode = 50;
            	if (ESLog.on) Log.i("EasySmart", "Carrier WISPr login success");
            }
            else
            {
            	messageType = 140;
                responseCode = 100;
            }
        }
        // Runs even for a null page, so a login handler timeout still leaves the fixed logout URL
        // set.
        logoutURL = LOGOUTURL;
    }
}
