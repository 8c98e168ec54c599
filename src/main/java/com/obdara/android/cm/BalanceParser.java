/*
 * Parses a balance XML string entirely inside the constructor, using the object itself as the SAX
 * content handler, and exposes the captured text through getters. startElement records the open
 * element's local name. characters stores trimmed text in the field matching that name, ignoring
 * case. endElement clears the name, so text outside a known element is dropped. A field stays
 * empty when parsing fails early or its element is absent.
 */
package com.obdara.android.cm;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the balance XML reply into its fields.
 */

public class BalanceParser extends DefaultHandler {

	private String mLeft = "";
	private String mCurrency = "";
	private String mPeriodStart = "";
	private String mPeriodEnd = "";
	private String mVoice = "";
	private String mData = "";
	private String mUpdateTime = "";

	private static final String balance_left = "balance_left";
	private static final String currency = "currency";
	private static final String period_start = "period_start";
	private static final String period_end = "period_end";
	private static final String voice_calls = "voice_calls";
	private static final String data_usage = "data_usage";

	private String currentElement = "";
	
	
	public BalanceParser(String balancexml) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness makes SAX supply localName, which startElement relies on; without it
		// the names may arrive empty and nothing would match.
		spf.setNamespaceAware(true);
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		XMLReader xr = null;
		if (sp != null) {
			try {
				xr = sp.getXMLReader();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}

		// A failure at any earlier step leaves xr null, so parsing is skipped and every field
		// keeps its empty default.
		if (xr != null) {
			// do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			xr.setContentHandler(this);
			InputSource iss = new InputSource(new StringReader(balancexml));
			try {
				xr.parse(iss);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}	
		// Set even when parsing failed, so it records construction time, not a successful reply.
		mUpdateTime = new Date(System.currentTimeMillis()).toLocaleString();
	}




	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		// Nested elements overwrite the name, and the inner endElement clears it, so text after a
		// child inside its parent is ignored.
		currentElement = localName;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		currentElement = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{

		// SAX may split one element's text over several calls; each non-blank chunk overwrites the
		// field, so only the last one is kept.
		String chars = (new String(ch, start, length)).trim();
		if (chars.length() == 0) {
			return;
		}


		if (currentElement.equalsIgnoreCase(balance_left)) {
			mLeft = chars;
		} else if (currentElement.equalsIgnoreCase(currency)) {
			mCurrency = chars;
		} else if (currentElement.equalsIgnoreCase(period_start)) {
			mPeriodStart = chars;
		} else if (currentElement.equalsIgnoreCase(period_end)) {
			mPeriodEnd = chars;
		} else if (currentElement.equalsIgnoreCase(voice_calls)) {  
			mVoice = chars;
		} else if (currentElement.equalsIgnoreCase(data_usage)) {  
			mData = chars;
		}
	}
	
	public String left() {
		return mLeft;
	}

	public String currency() {
		return mCurrency;
	}

	public String periodStart() {
		return mPeriodStart;
	}

	public String periodEnd() {
		return mPeriodEnd;
	}

	public String voiceCalls() {
		return mVoice;
	}

	public String dataUsage() {
		return mData;
	}

	public String updateTime() {
		return mUpdateTime;
	}

}
