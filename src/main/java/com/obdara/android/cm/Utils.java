/*
 * Static helpers shared across the app: zero-padding a string, loading EULA text from a private
 * file with a string-resource fallback, redirecting database file names to a configured debug
 * directory, and a singleton Crypt that turns text into lowercase hex ciphertext and back.
 * getDBPath reads config through the static mCtx. That field must therefore be assigned before any
 * caller asks for a path while ESLog.on is true, including static initialisers of database
 * helpers. Crypt pads plaintext with spaces to whole 16-byte blocks before AES/CBC without
 * padding, and decrypt strips trailing spaces afterwards.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.config.ConfigXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Utils {
    /**
     * Application context read by getDBPath to reach ConfigXmlParser; it stays null until some
     * caller assigns it.
     */
    public static Context mCtx = null;

    /**
     * Prepends "0" one character at a time until the string reaches length, e.g. ("7", 3) gives
     * "007"; a string already that long or longer comes back unchanged.
     */
    public static String addLeadingZero(String s, int length) {
        while (s.length() < length) {
            s = "0" + s;
        }

        return s;
    }

    /**
     * Prefers the private file. An empty result falls back to the bundled R.string.eula text,
     * whether it came from an empty file or from any read failure.
     */
    public static String getEulaText(final Context ctx) {
        String eula = Utils.getPrivateEulaText(ctx);

        if (eula.length() == 0) {
            eula = ctx.getString(R.string.eula);
        }

        return eula;
    }

    /**
     * Reads EULA.TXT from the app's internal files directory in 4096-byte chunks and decodes the
     * collected bytes with the platform default charset; any exception yields "" so getEulaText
     * can fall back.
     */
    private static String getPrivateEulaText(final Context ctx) {
        String eula = "";
        FileInputStream in = null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();

        try {
            in = ctx.openFileInput("EULA.TXT");

            while (true) {
                byte[] buffer = new byte[4096];

                int bytes = in.read(buffer);
                if (bytes < 0) {
                    break;
                }

                text.write(buffer, 0, bytes);
            }
            eula = text.toString();
        } catch (Exception e) {
            if (ESLog.on) {
                Log.e("EasySmart", "Private eula cannot be opened.");
            }
        } finally {
            // Closing in finally releases the file even when reading threw part way through.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (ESLog.on) {
                        Log.e("EasySmart", "" + e.getMessage());
                    }
                }
            }
        }

        return eula;
    }

    @SuppressWarnings("unused")
    private static String getAssetsEulaText(final Context ctx) {
        InputStream is = null;
        String eula = "";
        try {
            is = ctx.getAssets().open("eula.txt");
            StringBuffer buffer = new StringBuffer(1000);
            int i = is.read();
            while (i != -1) {
                if (i>0){
                    buffer.append((char) i);
                }
                i = is.read();
            }
            eula = buffer.toString();
        } catch (IOException e) {
            Log.e("EasySmart", "Assets eula cannot be opened.");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("EasySmart", "" + e.getMessage());
                }
            }
        }
        return eula;
    }

    /**
     * Returns the name unchanged unless logging is on and the config item debug_db_path is
     * non-empty. In that case the directory part is replaced by that prefix, e.g. "data/wifi.db"
     * with prefix "/sdcard/" becomes "/sdcard/wifi.db". The prefix is joined with no separator, so
     * it must end with one.
     */
    public static String getDBPath(final String sDBName) {
        String sDBPath = sDBName;

        if (ESLog.on) {
            String sc = ConfigXmlParser.getConfigXmlParser(mCtx).itemString("debug_db_path");

            if (sc.length() != 0) {
                // Only the part after the last slash is kept; a name with no slash is appended
                // whole.
                int p = sDBName.lastIndexOf("/");

                if (p == -1) {
                    sDBPath = sc + sDBName;
                } else {
                    sDBPath = sc + sDBName.substring(p + 1);
                }

                Log.d("EasySmart", "getDBPath in: \"" + sDBName + "\" Out: \"" + sDBPath + "\"");
            }
        }

        return sDBPath;
    }

    /**
     * One shared instance holding one Cipher; both encrypt and decrypt re-run init before doFinal,
     * so calls may alternate between the two modes in any order.
     */
    public static class Crypt {

        private final static Crypt mInstance = new Crypt();

        private final String mIv = "IV_PLACEHOLDER00";
        private final String mKey = "KEY_PLACEHOLDER0";

        /**
         * Key and IV are the default-charset bytes of the two strings above. AES/CBC needs a
         * 16-byte IV and a 16, 24 or 32-byte key, so any change to either string must keep those
         * lengths, or init throws and both methods return "".
         */
        private final IvParameterSpec mIvspec = new IvParameterSpec(mIv.getBytes());
        private final SecretKeySpec mKeyspec = new SecretKeySpec(mKey.getBytes(), "AES");

        private Cipher mCipher;

        private Crypt() {
            try {
                // If this transformation is unavailable, mCipher stays null. init then throws a
                // NullPointerException that encrypt and decrypt catch, so both return "".
                mCipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
            } catch (NoSuchAlgorithmException nsae) {
                if (ESLog.on) {
                    Log.i("EasySmart", "Crypt: " + nsae.getMessage());
                }
            } catch (NoSuchPaddingException nspe) {
                if (ESLog.on) {
                    Log.i("EasySmart", "Crypt: " + nspe.getMessage());
                }
            }
        }

        public static Crypt getInstance() {
            return mInstance;
        }

        /**
         * Returns lowercase hex of the ciphertext, or "" for null or empty input or any cipher
         * error. With NoPadding the input must be a whole number of 16-byte blocks, which
         * padString supplies: "hello" (5 bytes) gets 11 spaces, encrypts to 16 bytes and so gives
         * 32 hex characters.
         */
        public String encrypt(String textToEncrypt) {
            String encryptedString = "";
            if (mInstance != null && textToEncrypt != null && textToEncrypt.length() != 0) {
                try {
                    mCipher.init(Cipher.ENCRYPT_MODE, mKeyspec, mIvspec);
                    byte[] encrypted = mCipher.doFinal(padString(textToEncrypt).getBytes());
                    return bytesToHex(encrypted);
                } catch (Exception e) {
                    if (ESLog.on) {
                        Log.i("EasySmart", "encrypt: " + e.getMessage());
                    }
                }
            }
            return encryptedString;
        }

        /**
         * Inverse of encrypt: hex to bytes, decrypt, decode with the default charset, then remove
         * every trailing space, which also drops spaces that ended the original text. Non-hex
         * text, or a byte count that is not a multiple of 16, ends in "" through the catch.
         */
        public String decrypt(String enctyptedString) {
            String decryptedString = "";
            if (mInstance != null && enctyptedString != null && enctyptedString.length() != 0) {
                try {
                    mCipher.init(Cipher.DECRYPT_MODE, mKeyspec, mIvspec);
                    byte[] decrypted = mCipher.doFinal(hexToBytes(enctyptedString));
                    decryptedString = new String(decrypted).replaceAll(" +$", "");
                } catch (Exception e) {
                    if (ESLog.on) {
                        Log.i("EasySmart", "decrypt: " + e.getMessage());
                    }
                }
            }
            return decryptedString;
        }

        /**
         * Two lowercase hex digits per byte, with a leading zero below 16, e.g. 0x0A becomes "0a"
         * and 0xFF becomes "ff".
         */
        private String bytesToHex(byte[] data) {
            if (data == null) return null;
            String str = "";
            int len = data.length;
            for (int i = 0; i < len; i++) {
                if ((data[i] & 0xFF) < 16) str += "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
                else
                    str += java.lang.Integer.toHexString(data[i] & 0xFF);
            }
            return str;
        }

        /**
         * Parses each pair of characters as a base-16 byte, e.g. "ff" gives 255, stored as (byte)
         * -1. A trailing odd character is ignored, and fewer than two characters give null.
         */
        private byte[] hexToBytes(String str) {
            if (str == null) {
                return null;
            } else if (str.length() < 2) {
                return null;
            } else {
                int len = str.length() / 2;
                byte[] buffer = new byte[len];
                for (int i = 0; i < len; i++) {
                    buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
                }
                return buffer;
            }
        }

        /**
         * Appends spaces until the byte length is a multiple of 16; a length already on a
         * boundary, including 0, is left as is. Length is counted in default-charset bytes and
         * each added space is a single byte, so multi-byte text still lands on a block boundary.
         */
        private static String padString(String source) {
            char paddingChar = ' ';
            int ivsize = 16;
            int x = source.getBytes().length % ivsize;
            int padLength = ivsize - x;
            if (x > 0) {
                for (int i = 0; i < padLength; i++) {
                    source += paddingChar;
                }
            }
            return source;
        }
    }
}
