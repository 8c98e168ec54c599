/*
 * Chooses the login handler from the config item WisprLoginHandler, so another implementation can
 * be plugged in by class name. The named class is loaded by reflection and must declare a
 * constructor taking HttpClient, WisprParserData, UsernamePasswordCredentials, primitive boolean
 * and Context. Any failure to load or construct it is logged and the default handler is used, so
 * the result is never null.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.config.ConfigXmlParser;

import java.lang.reflect.Constructor;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;

public class WisprLoginHandlerFactory {
	@SuppressWarnings("unchecked")
	static WisprLoginHandler getWisprLoginHandler(HttpClient httpclient, WisprParserData wisprData, UsernamePasswordCredentials credentials, boolean poll, Context ctx) 
	{		
    	WisprLoginHandler ret = null;
    	// Use default if nothing else is defined
    	String className;
    	
    	className = ConfigXmlParser.getConfigXmlParser(ctx).itemString("WisprLoginHandler", null);

    	if (className != null) {
			Class<?> clazz;
			try {
				Class<?>[] parameterType = { HttpClient.class, WisprParserData.class, 
			                	UsernamePasswordCredentials.class, Boolean.TYPE, Context.class};  
				clazz = Class.forName(className);
				Constructor<?> con;
				con = clazz.getDeclaredConstructor(parameterType);
				Object[] argument = { httpclient, wisprData, credentials, poll, ctx};
				ret = (WisprLoginHandler) con.newInstance(argument);
			} catch (Exception e) {
			    // Exceptions thrown inside the custom handler's constructor also end here, so a
			    // failed custom request is followed by a second request through the default
			    // handler.
			    if (ESLog.on) Log.e("EasySmart", e.getMessage()+"WisprLoginHandler defined but not found!! : "+className);
			}
    	}
    	if (ret == null) {
			ret = new WisprLoginHandlerDefault(httpclient, wisprData, credentials, poll, ctx);    		
    	}
    	return ret;
	}
}
