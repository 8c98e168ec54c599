/*
 * Determines activation state from vendor system properties reached by reflection. The constructor
 * looks up com.sprint.internal.SystemProperties, creates it with the Context and resolves its
 * getString(int) method; any failure is logged and leaves the fields null. isHFACompleted then
 * reads three properties through getSprintProp and maps them to one of the three HFA_ codes,
 * storing the day-pass flag in the default SharedPreferences. If the lookup failed, the device is
 * reported as completed.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The Class HFACompletion.
 */
public class HFACompletion {

	/**
	 * Static, so one resolved Method is shared by every instance, while the class and target
	 * object are held per instance.
	 */
	private static Method mSprintGetprop = null;

	private Class<?> mSysProps = null;

	private Object mSystemPropertiesObject = null;

	public static final int HFA_NOT_COMPLETED = 0x00;

	public static final int HFA_COMPLETED = 0x01;

	public static final int HFA_DAY_PASS = 0x02;

	/**
	 * An MDN or MSID beginning with this prefix is treated as not activated.
	 */
	private static final String SIX_ZEROS = "000000";

	/**
	 * Integer keys passed to getString(int) through getSprintProp.
	 */
	private static final int ID_NAI = 0x02;

	private static final int ID_MDN = 0x01;

	private static final int ID_MSID = 0x23;

	/**
	 * Substring looked for in the NAI; its presence yields HFA_DAY_PASS.
	 */
	private static final String DAY_PASS_TAG = "ondemand.sprintpcs.com";

	public HFACompletion(Context ctx) {
		@SuppressWarnings("rawtypes")
		Class[] c2 = null;
		@SuppressWarnings("rawtypes")
		Class[] paramCtx = {
			Context.class
		};

		try {
			mSysProps = Class.forName("com.sprint.internal.SystemProperties");
			c2 = paramCtx;
			mSystemPropertiesObject = mSysProps.getDeclaredConstructor(c2).newInstance(ctx);
			mSprintGetprop = mSysProps.getMethod("getString", int.class);
		} catch (ClassNotFoundException c) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint ClassNotFoundException " + c.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint NoSuchMethodException " + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint InstantiationException " + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint IllegalAccessException " + e.getLocalizedMessage());
		} catch (IllegalArgumentException e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint IllegalArgumentException " + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint InvocationTargetException " + e.getLocalizedMessage());
		}
	}

	private String getSprintProp(int key) {
		String rv = "";
		try {
			// Returns "" if the reflective call throws, and passes a null result straight through.
			rv = (String) mSprintGetprop.invoke(mSystemPropertiesObject, key);
		} catch(Exception e) {
			if (null != e) {
				if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint invoke fail " + e.getLocalizedMessage());
			} else {
				if(ESLog.on) Log.e(GlobalDefinitions.TAG, "PropertyListenerSprint permission problems?");
			}
		}

		return rv;
	}

	public int isHFACompleted(Context ctx) {

		int ret = HFA_NOT_COMPLETED;

		// without the Sprint system properties the device is treated as activated
		if(null == mSysProps || null == mSprintGetprop) {
			return HFA_COMPLETED;
		}

		try {
			String mdn = getSprintProp(ID_MDN);
			String msid = getSprintProp(ID_MSID);
			String nai = getSprintProp(ID_NAI);

			// Worked cases: mdn and msid both "" gives HFA_COMPLETED; mdn "0000001234" gives
			// HFA_NOT_COMPLETED; otherwise the NAI decides between HFA_DAY_PASS and HFA_COMPLETED.
			// Only this last case writes the preference.
			if (mdn.length() == 0 && msid.length() == 0) {
				if(ESLog.on) Log.i(GlobalDefinitions.TAG, "MDN & MSID length is 0");
				ret = HFA_COMPLETED;
			} else if (mdn.startsWith(SIX_ZEROS) || msid.startsWith(SIX_ZEROS)) {
				ret = HFA_NOT_COMPLETED;
			} else {
				if(ESLog.on) Log.i(GlobalDefinitions.TAG, "MDN & MSID are activated " + nai.contains(DAY_PASS_TAG));

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
				SharedPreferences.Editor edit = prefs.edit();

				if (nai != null && nai.contains(DAY_PASS_TAG)) {
					edit.putBoolean(GlobalDefinitions.DAY_PASS, true);
					ret = HFA_DAY_PASS;
				} else {
					edit.putBoolean(GlobalDefinitions.DAY_PASS, false);
					ret = HFA_COMPLETED;
				}

				// commit writes synchronously, so the flag is stored before the result is
				// returned.
				edit.commit();
			}
		} catch (Exception e) {
			if(ESLog.on) Log.e(GlobalDefinitions.TAG, "isHFACompleted: " + e.getLocalizedMessage());
		}

		return ret;
	}
}
