/*
 * Holds string properties and tells one registered listener after each put that changes a value;
 * getint turns missing or non-numeric values into 0.
 */
package com.obdara.android.cm;

import java.util.HashMap;

public class Props extends HashMap<String, String> {

	private OnPropsUpdateListener updatelistener = null;
	
	static final long serialVersionUID = 1L;

	void registerPropsUpdateListener(OnPropsUpdateListener rl) {
		updatelistener = rl;
	}
	
	public String get(String key) {
		String value = super.get(key);
		if (value == null)
			value = "";
		return value;
	}
	
	public int getint(String key) {
		String value = super.get(key);
		int i = 0;
		try {
			i = Integer.valueOf(value);
		} catch (Exception e) {			
		}
		return i;
	}
		
	public String put(String key, String string) {
		// Because get maps a missing key to an empty string, putting an empty string for an absent
		// key stores nothing and sends no notification.
		if (!get(key).equals(string)) {
			super.put(key, string);
			if (updatelistener != null)
				updatelistener.onPropsUpdate(this);
		}
		return string;
	}
	
	String put(String key, Boolean data) {
		return put(key, data ? "1" : "0");
	}
	
	String put(String key, int data) {
		return put(key, Integer.toString(data));
	}
	
}
