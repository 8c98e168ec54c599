/*
 * Loads key/value settings from XML into one static map and serves typed lookups from it with
 * fallback defaults. The constructor parses three sources in turn: the bundled asset, the app's
 * private file, then the file on /sdcard. Each source uses its own SAX handler, and every handler
 * writes into the same map. The static accessor keeps one shared instance, and the reload method
 * replaces it with a freshly parsed one.
 */
package com.obdara.android.cm.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigXmlParser {
	/**
	 * Shared instance, created on the first call that passes a non-null context; a call with null
	 * before that returns null.
	 */
	private static ConfigXmlParser confParse = null;
	
	public static ConfigXmlParser getConfigXmlParser(Context ctx) {
		if (confParse == null && ctx != null) confParse = new ConfigXmlParser(ctx);
		return confParse;
	}
	
	public static void reloadConfigXmlParser(Context ctx) {
		confParse = new ConfigXmlParser(ctx);
	}
	
	/**
	 * Static, so every instance and every parse writes into this one map; a reload overwrites keys
	 * that appear again but keeps keys that no source mentions any more.
	 */
	private static Map<String, String> values = new HashMap<String, String>();
	private final String configFile = "config.xml";
	private final String configFileSDCARD = "/sdcard/config.xml";
	private Context context;

	public String itemString(String key) {
		return itemString(key, "");
	}
	
	/**
	 * A missing key yields def; an empty stored value cannot occur because the handler skips blank
	 * text.
	 */
	public String itemString(String key, String def) {
		String s = values.get(key);
		if (s == null) {
		  if (ESLog.on) Log.w("EasySmart", "Config int parameter " + key + " was missing. Using default value " + def);
		}
		else {
			return s;
		}
		return def;
	}
	
	public int itemInt(String key) {
		return itemInt(key, 0);
	}
	
	/**
	 * A present value that is not a plain decimal integer, such as "12a" or "1.5", falls back to
	 * def without a log line.
	 */
	public int itemInt(String key, int def) {
		String s = values.get(key);
		if (s == null) {
			if (ESLog.on) Log.w("EasySmart", "Config int parameter " + key + " was missing. Using default value " + def);
		}
		else {
			try {
			  int i = Integer.parseInt(s);
			  return i;
			}
			catch (RuntimeException rex) {
				
			}
		}
		return def;
	}
	
	public boolean itemBoolean(String key) {
		return itemBoolean(key, false);
	}
	
	/**
	 * Only the text "1" reads as true; any other present value, including "true", yields false,
	 * and def is used only when the key is absent.
	 */
	public boolean itemBoolean(String key, boolean def) {
		String s = values.get(key);
		if (s == null) {
		  if (ESLog.on) Log.w("EasySmart", "Config boolean parameter " + key + " was missing. Using default value " + def);
		}
		else {
		  return s.equalsIgnoreCase("1");
		}
		return def;
	}
	
	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b"; the list is fixed-size, and
	 * null is returned when the key is absent.
	 */
	public List<String> itemListString(String key) {
		String s = values.get(key);
		if (s != null) {
			try {
				List<String> strs = Arrays.asList(s.split(","));
				return strs;
			}
			catch (RuntimeException rex) {
			}
		}
		return null;
	}

	/**
	 * Later sources win: because all three write into the same map, a key found on /sdcard
	 * replaces the private value, which replaces the asset value. A failure in one source is
	 * logged and the next is still tried. ctx must not be null, since getAssets is called on it.
	 */
	public ConfigXmlParser(Context ctx) {
		context = ctx;
		AssetManager am = ctx.getAssets();
		InputStream is = null;
		try {
			is = am.open(configFile);
			ConfigXMLHandler handl = new ConfigXMLHandler();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handl);
			InputSource iss = new InputSource(is);
			xr.parse(iss);
		}
		catch (Exception ex) {
			if (ESLog.on) Log.e("EasySmart", "Asset config cannot be opened or parsed.");
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (IOException ioex) {
					if (ESLog.on) Log.e("EasySmart", "" + ioex.getMessage());
				}
			}
		}
	    readConfFromPrivate();
		readConfFromFile(configFileSDCARD);
	}
	
	private class ConfigXMLHandler extends DefaultHandler {
		private String now;
		
		/**
		 * Records the element's local name as the key for its text; attributes are ignored and
		 * nesting is flattened, so <a><b>x</b></a> stores b=x.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			now = localName;
		}
		
		/**
		 * Clearing the name stops text that follows a closing tag, such as "y" in <a>x<b/>y</a>,
		 * from being stored under an element name.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			now = "";
		}
		
		/**
		 * Trimmed text is kept only when non-empty and inside an open element, which keeps
		 * indentation whitespace out of the map.
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			String chars = (new String(ch, start, length)).trim();
			if (chars.length() != 0 && now != null && now.length() > 0) {
				values.put(now, chars);
			}
		}
	}
	
	@Override
	public String toString() {
		return values.toString();
	}
	
	private void readConfFromPrivate() {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(configFile);
			// The whole file is read into one string in 4096-byte chunks before parsing, with each
			// chunk decoded using the platform default charset.
			byte[] readed = new byte[4096];
			int length = 0;
			String emsconfig ="";
			while((length = fis.read(readed)) >= 0) {
				emsconfig += new String(readed, 0, length);
			}
			InputSource iss = new InputSource(new StringReader(emsconfig));
			ConfigXMLHandler handl = new ConfigXMLHandler();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(handl);
			xr.parse(iss);
		}
		catch(Exception ex) {
			if (ESLog.on) Log.e("EasySmart", "Private config cannot be opened or parsed.");
		}
		finally {
			if (fis != null) {
				try {
					fis.close();
				}
				catch (IOException ioex) {
					if (ESLog.on) Log.e("EasySmart", "" + ioex.getMessage());
				}
			}
		}
	}
	
	/* read the configs from SDCARD (public accessable) */
	private void readConfFromFile(String f) {
		FileReader reader = null;
		try {
			File file = new File(f);
			reader = new FileReader(file);
			InputSource iss = new InputSource(reader);
			ConfigXMLHandler handl = new ConfigXMLHandler();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// the file is world-writable, so external entities are not resolved
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(handl);
			xr.parse(iss);
		} 
		catch (Exception ex) {
			if (ESLog.on) Log.e("EasySmart", "Storage config cannot be opened or parsed.");
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ioex) {
					if (ESLog.on) Log.e("EasySmart", "" + ioex.getMessage());
				}
			}
		}
	}
}
