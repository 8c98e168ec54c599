package com.obdara.android.cm.wispr.sms;

import org.apache.http.auth.UsernamePasswordCredentials;

public class WisprReceiveSMS {
    
    // Get username and password from a text message and return a UsernamePasswordCredentials object 
    public static UsernamePasswordCredentials GetWisprCredentials(String messageBody)
    {
        UsernamePasswordCredentials ret = null;
        
        // Find the CR/LF to split on
        int split = messageBody.indexOf("\n");
        // Falls back to CR only when there is no LF; with "\r\n" the split is at the LF and trim
        // drops the CR.
        if (split < 0)
            split = messageBody.indexOf("\r");
        
        // CR/LF found?
        if (split > 0)
        {
            // Split the string
            String userName = messageBody.substring(0, split).trim();
            // The tail still starts with the separator, which trim removes: "bob\npw" gives "bob"
            // and "pw".
            String passWord = messageBody.substring(split).trim();
            
            // Create the credentials
            ret = new UsernamePasswordCredentials(userName, passWord);
        }
        
        // Null when there is no separator or the body starts with one.
        return ret;
    }
}
