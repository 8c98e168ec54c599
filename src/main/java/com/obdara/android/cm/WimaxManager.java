/*
 * Finds a WiMAX system service and reads or toggles its state through reflection. The constructor
 * looks the service up under "wimax" and then "WiMax". Both Method getters repeat that lookup
 * while it is still null, then choose a method name from Build.PRODUCT, so only products
 * containing SPH-D700 or SPH-D710 get a usable Method. activateWimax and isWimaxEnabled fetch
 * their Method anew on every call and invoke it on the shared service object. isWimaxEnabled falls
 * back to the active network type when reflection fails, and copies its result into the "WimaxOn"
 * default preference.
 */
package com.obdara.android.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WimaxManager {
	private static final String GALAXY_S = "SPH-D700";
	private static final String GALAXY_S_II = "SPH-D710";
	/**
	 * Build.PRODUCT, matched by substring against the two constants to choose the reflected method
	 * names.
	 */
	private String deviceName = "";
	private Context context = null;
	/**
	 * Service object from getSystemService; null where neither name resolves, and looked up again
	 * by both Method getters.
	 */
	private Object wimaxManagerObject = null;
	/**
	 * Both Method fields are reset to null and resolved again on every getter call, so they never
	 * act as a cache.
	 */
	private Method isWimaxEnabledMethod = null;
	private Method setWimaxEnabled = null;
	private SharedPreferences prefs = null;
	
	public WimaxManager(Context context) {
		this.context = context;
		deviceName = Build.PRODUCT;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The second spelling is tried only when the first returns null.
		wimaxManagerObject = context.getApplicationContext().getSystemService("wimax");
		if (wimaxManagerObject==null)
			wimaxManagerObject = context.getApplicationContext().getSystemService("WiMax");
	}
	

	public Object getWimaxManagerObject() {
		return wimaxManagerObject;
	}
	
	public Method getIsWimaxEnabledMethod() {
		isWimaxEnabledMethod = null;
		if (wimaxManagerObject==null)
			wimaxManagerObject = context.getApplicationContext().getSystemService("wimax");
		if (wimaxManagerObject==null)
			wimaxManagerObject = context.getApplicationContext().getSystemService("WiMax");
		if (wimaxManagerObject!=null){
			try {
				// "SPH-D710" does not contain "SPH-D700", so the two checks never both match; any
				// other product leaves the Method null.
				if (deviceName.contains(GALAXY_S))	{
					isWimaxEnabledMethod =  wimaxManagerObject.getClass().getMethod("isWimaxEnabled");
				} else {
					if (deviceName.contains(GALAXY_S_II)) {
						isWimaxEnabledMethod =  wimaxManagerObject.getClass().getMethod("is4GEnabled");
					}
				}
			} catch (SecurityException e) {
				// A failed lookup is only logged; null is returned, which callers treat as no
				// support.
				if (ESLog.on)
					Log.i("EasySmart", deviceName + " isWimaxEnabled SecurityException "+ e.getLocalizedMessage());
			} catch (NoSuchMethodException e) {
				if (ESLog.on)
					Log.i("EasySmart", deviceName + " isWimaxEnabled NoSuchMethodException "+ e.getLocalizedMessage()); 
			} 
		}
		return isWimaxEnabledMethod;
	}
	
	public Method getSetWimaxEnabledMethod(){
		setWimaxEnabled = null;
		if (wimaxManagerObject==null)
			wimaxManagerObject = context.getApplicationContext().getSystemService("wimax");
		if (wimaxManagerObject==null)
			wimaxManagerObject = context.getApplicationContext().getSystemService("WiMax");
		if (wimaxManagerObject!=null){
			try {
				if (deviceName.contains(GALAXY_S))	
					setWimaxEnabled =  wimaxManagerObject.getClass().getMethod("setWimaxEnabled", boolean.class ); 
				else {
					if (deviceName.contains(GALAXY_S_II))
						setWimaxEnabled =  wimaxManagerObject.getClass().getMethod("set4GEnabled", boolean.class );
				}
			} catch (SecurityException e) {
				if (ESLog.on)
					Log.i("EasySmart", "ActivateWimax SecurityException " + deviceName + " " + e.getLocalizedMessage());
			} catch (NoSuchMethodException e) {
				if (ESLog.on)
					Log.i("EasySmart", "ActivateWimax NoSuchMethodException " + deviceName + " " + e.getLocalizedMessage());
			}
		}
		return setWimaxEnabled;
	}
	 
	public boolean activateWimax(boolean state){
		boolean success = false;
		// This local shadows the field of the same name.
		Method setWimaxEnabled = getSetWimaxEnabledMethod();
		if (setWimaxEnabled!=null) {
			try {
				if (state)
					setWimaxEnabled.invoke(getWimaxManagerObject(), true);
				else
					setWimaxEnabled.invoke(getWimaxManagerObject(), false);
				// Success only means invoke returned without throwing, not that the radio state
				// has changed.
				success = true;
			} catch (IllegalArgumentException e) {
				if (ESLog.on)
					Log.i("EasySmart", "ActivateWimax IllegalArgumentException " + e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				if (ESLog.on)
					Log.i("EasySmart", "ActivateWimax IllegalAccessException " + e.getLocalizedMessage());
			} catch (InvocationTargetException e) {
				if (ESLog.on)
					Log.i("EasySmart", "ActivateWimax InvocationTargetException " + e.getCause().getLocalizedMessage());
			} catch (Exception e) {
				// The catch-all keeps any other runtime failure from escaping, so success stays
				// false.
				if (ESLog.on)
					Log.i("EasySmart", "FAILURE");
			}
			if ((success)&&(ESLog.on))
				Log.i("EasySmart", "WiMAX object toggle to " + state +" successful? Please wait 5-15 seconds for status bar icon to change...");
		}
		// False when no Method was found or the invocation threw.
		return success;
	}
	
	public Boolean isWimaxEnabled() {
		Boolean ret = false;
		Method isWimaxEnabledMethod = getIsWimaxEnabledMethod();
		// fail stays true unless invoke returns, so the fallback runs both when no Method exists
		// and when invocation throws.
		Boolean fail = true;
		if (isWimaxEnabledMethod!=null) {
			try {
				// The cast relies on the reflected method returning a boolean, which invoke boxes.
				ret = (Boolean) isWimaxEnabledMethod.invoke(getWimaxManagerObject());
				fail = false;
			} catch (IllegalArgumentException e) {
				if (ESLog.on)
					Log.i("EasySmart", "isWimaxEnabled IllegalArgumentException " + e.getLocalizedMessage());
			} catch (IllegalAccessException e) {
				if (ESLog.on)
					Log.i("EasySmart", "isWimaxEnabled IllegalAccessException " + e.getLocalizedMessage());
			} catch (InvocationTargetException e) {
				if (ESLog.on)
					Log.i("EasySmart", "isWimaxEnabled InvocationTargetException " + e.getCause().getLocalizedMessage());
			} catch (Exception e) {
				if (ESLog.on)
					Log.i("EasySmart", "FAILURE");
			}
		}
		if (fail){
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm!=null) {
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            // The fallback is true only when the active network is of type WiMAX; no active
	            // network, or any other type, leaves ret false.
	            if ((info!=null)&&(info.getType()== ConnectivityManager.TYPE_WIMAX)){
	            	ret = true;
	            }
			}
		}
		// The preference is written only when it differs from the stored value (false if unset);
		// commit writes it synchronously.
		if (prefs.getBoolean("WimaxOn",false)!=ret) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("WimaxOn", ret);
			editor.commit();
		}
		return ret;
	}
	
	public Boolean hasWimax() {
		// Checks only the cached object without a new lookup, so this can stay false until one of
		// the Method getters finds the service.
		if (wimaxManagerObject!=null) 
			return true;
		else 
			return false;
	}
}
