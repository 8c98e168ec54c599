/*
 * Polls a fixed set of system properties once a second on a Handler, copies them into a shared
 * Props map and derives tunnel flags from them. The hidden SystemProperties get and set methods
 * are looked up once by reflection, and reads fall back to an empty string on any failure. The
 * constructor runs the first poll at once, and each poll reposts itself while not stopped, so
 * onPause ends the chain and onResume starts it again.
 */
package com.obdara.android.cm;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class PropertyListener {
	
	private Props props = null;
	private boolean stop = false;
	private Handler handler;
	private Runnable runnable;

	private static Method sys_getprop = null;
	private static Method sys_setprop = null;
	
	static {
		Class sysProp;
		try {
			sysProp = Class.forName("android.os.SystemProperties");
		    sys_getprop = sysProp.getMethod("get", new Class[]{String.class});
		} catch (ClassNotFoundException c) {
			if (ESLog.on) Log.e("EasySmart","PropertyListener ClassNotFoundException " + c.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			if (ESLog.on) Log.e("EasySmart","PropertyListener NoSuchMethodException " + e.getLocalizedMessage());
		}
		try {
			sysProp = Class.forName("android.os.SystemProperties");
		    sys_setprop = sysProp.getMethod("set", new Class[]{String.class, String.class});
		} catch (ClassNotFoundException c) {
			if (ESLog.on) Log.e("EasySmart","PropertyListener ClassNotFoundException " + c.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			if (ESLog.on) Log.e("EasySmart","PropertyListener NoSuchMethodException " + e.getLocalizedMessage());
		}
	}
	
	public PropertyListener(Props ps) {
		props = ps;
		// Handler() binds to the calling thread's Looper, so the constructor must run on a thread
		// that has one, and every poll runs on that thread.
		handler = new Handler();
		runnable = new Runnable() {
			public void run() {
				if (propertyTimer())
					handler.postDelayed(this, 1000);
		    }
		};
		runnable.run();
	}
	
	public String getprop(String key) {
		String rv = "";
		try {
		    rv = (String)sys_getprop.invoke(null, key);
		} catch (Exception e) {					
		}
		return rv;
	}
	
	public void setprop(String key, String value) {				
		try {
		    sys_setprop.invoke(null, key, value);
		} catch (Exception e) {			
		}
	}
	
	public void onPause() {
		stop = true;
	}
	
	public void onResume() {
		stop = false;
		runnable.run();		
	}
	
	private boolean propertyTimer() {
		boolean propertyTimerOn;
		if (!stop) {
			String[] readprops = {
				"net.mip.connected",
				"net.cip.running",
				"net.cip.ipsec.sas",
				"net.cip.ike.sas",
				"net.cip.conf.tunnels",
				"net.cip.conf.rules",
				"net.cip.conf.active",
				"net.cip.active",
				"net.cip.trying",
				"net.cip.svia",
				"net.cip.offload.ims",
				"net.cip.offload.int",
				"net.cip.offload.adm",
				"net.cip.offload.app",
			};		
			for (String s : readprops)
				props.put(s, getprop(s));
			
			boolean iwlan = false;
			boolean anysa = false;
			boolean tunnels = false;
			boolean newtunnel = false;
			int ipsecsas = props.getint("net.cip.ipsec.sas");
			int ikesas = props.getint("net.cip.ike.sas");
			// Reads back the flag this method stored on the previous poll, so newtunnel is true
			// only on the first poll where both SA counts are positive; e.g. counts 0,0 then 2,1
			// give newtunnel true once, and 3,1 on the next poll gives false.
			boolean weretunnels = props.getint("net.cip.tunnels") > 0;
			
	    	if (ipsecsas > 0 || ikesas > 0)
	    		anysa = true;
	    	if (ipsecsas > 0 && ikesas > 0) {
	    		tunnels = true;
	    		iwlan = true;
	    		if (!weretunnels) {
	    			newtunnel = true;
	    			props.put("net.cip.enabled", true);
	    		}
	    	}
	    	props.put("net.cip.anysa", anysa);	
	    	props.put("net.cip.iwlan", iwlan);
	    	props.put("net.cip.tunnels", tunnels);
    		props.put("net.cip.newtunnel", newtunnel);
    		propertyTimerOn = true;
		} else {
			if (ESLog.on) Log.i("EasySmart", "PropertyListener stopped ");
			propertyTimerOn = false;
		}
		return propertyTimerOn;
	}
}
