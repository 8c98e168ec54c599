/*
 * Copies each EMS key listed in KEYS from the parsed config file into this Properties map, so the
 * map serves as the EMS configuration.
 */
package com.obdara.android.cm.emsc.impl;

import android.content.Context;

import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.emsc.EMSConfiguration;

import java.util.Properties;

/**
 * The EMS settings of the config file.
 */
public class ConfigurationImpl extends Properties implements EMSConfiguration {
	private static final long serialVersionUID = 1L;
	private static final String[] KEYS = { "ems_url", "ems_xpi", "ems_xcg", "ems_xso", "ems_test" };

	public ConfigurationImpl(Context context) {
		ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
		for (String key : KEYS) {
			String value = confParse.itemString(key, null);
			// A key missing from the config stays unset: Properties is a Hashtable, which rejects
			// null values.
			if (value != null) {
				setProperty(key, value);
			}
		}
	}
}
