/*
 * Sends one stored text message to a stored number when run, so the send can be handed to another
 * thread.
 */
package com.obdara.android.cm.wispr.sms;

import android.telephony.SmsManager;

public class WisprSendSMS implements Runnable {

    private String smsBody = " ";
    private String smsNumber = null;

    public WisprSendSMS(String smsNumber, String text)
    {
        this.smsBody = text;
        this.smsNumber = smsNumber;
    }

    public void run()
    {
        // Send the supplied SMS through SMS Manager
        SmsManager smsManager = SmsManager.getDefault();
        if (smsManager != null)
        {
            // A null service center uses the default, and the null intents mean no sent or
            // delivery result comes back.
            smsManager.sendTextMessage(smsNumber, null, smsBody, null, null);
        }
    }

}
