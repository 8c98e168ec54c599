/*
 * Holds the global switch that guards Log calls across the app. It also decides whether logging is
 * enabled for one device by comparing the SHA-1 of its IMEI, as lowercase hex, with the
 * logging_enabled config item.
 */
package com.obdara.android.cm;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.security.MessageDigest;

/**
 * logging switch for printing android log messages
 */
public class ESLog {
    public static boolean on = true;

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; the do-while runs exactly
     * twice because two_halfs++ < 1 is true only on its first test. Example: byte 0xA3 gives "a3",
     * and the masking keeps negative bytes correct.
     */
    private static String convertToHex(byte[] data) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            int two_halfs = 0;
            int halfbyte = (data[i] >>> 4) & 0x0F;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static boolean isLoggingEnabled(ConfigXmlParser confParse, String imei) {
        boolean ret = false;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(imei.getBytes("UTF-8"), 0, imei.length());
            String imeisha1 = convertToHex(md.digest());
            String configLogging = confParse.itemString("logging_enabled");
            // The match ignores case, so an upper-case hex value in the config also enables
            // logging; a null config value or any exception yields false.
            ret = imeisha1.equalsIgnoreCase(configLogging);
        } catch (Exception ex) {
            ret = false;
        }
        return ret;
    }
}
