/*
 * Checks policy content before use. An XML string is valid only if it begins with an XML
 * declaration that names an encoding and then parses without error. A policy map is valid only if
 * every value is present, each entry whose name ends in ".XML" passes that check, and each other
 * entry is longer than 128 bytes.
 */
package com.obdara.android.cm;

import android.util.Log;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class EmsValidation {
    
    public static boolean validateXml(String xml) {
        boolean isValid=false;
        // Anything not starting with exactly this prefix, including null or a declaration in
        // single quotes, is rejected without parsing.
        if (xml != null && xml.startsWith("<?xml version=\"1.0\" encoding=\"")) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = null;
            try {
                sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities, where the parser supports it
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                InputSource source=new InputSource(new StringReader(xml));
                xr.parse(source);
                // Reached only when the whole document parses; any setup or parse exception leaves
                // the result false.
                isValid=true;
            } catch (Exception e) {
                if (ESLog.on)
                    Log.e("EasySmart", "Xml validation error: "+e.getMessage());
            }
        }
        return isValid;
    }
    
    public static boolean validatePolicy(Map<String, byte[]> policy) {
        boolean isValid=true;
        // An empty map is valid. Once isValid turns false no later entry can set it back, and a
        // null value returns false at once.
        for (Map.Entry<String, byte[]> entry : policy.entrySet()) {
            if (entry.getValue() == null)
                return false;
            // The suffix test is case-sensitive, so a name ending in ".xml" is held to the
            // 128-byte length rule instead.
            if (entry.getKey().endsWith(".XML")) {
                if (!isValid || !validateXml(new String(entry.getValue()))) {
                    isValid=false;
                }
            } else {
                if (isValid && entry.getValue().length > 128) {
                    isValid=true;
                } else {
                    isValid=false;
                }
            }
        }
        return isValid;
    }
    
}
