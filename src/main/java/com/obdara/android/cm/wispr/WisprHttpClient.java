/*
 * Builds the shared HTTP settings for captive-portal traffic and hands out DefaultHttpClient
 * instances. The constructor creates two parameter sets that differ only in whether redirects are
 * followed. Both use HTTP/1.1, UTF-8, no Expect-Continue, 30-second connect and read timeouts, and
 * a User-Agent made of the system browser string plus the app name and version. The two
 * thread-safe connection managers share one scheme registry for http on port 80 and https on port
 * 443. getClient returns a new client around the matching manager on each call, so clients of one
 * kind share pooled connections.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;

import java.lang.reflect.Constructor;

import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WisprHttpClient {
	
	/**
	 * Arguments for getClient.
	 */
	static final boolean REDIRECT_ON = true;
	static final boolean REDIRECT_OFF = false;
	// Thread safe connection managers, the clients may be used from
	// more than one thread at the same time.
	private ThreadSafeClientConnManager manager = null;
	private ThreadSafeClientConnManager redirectmanager = null;


	private HttpParams params = null;
	private HttpParams redirectparams = null;

	
    public WisprHttpClient(Context context) {
                
    	String versionName;
    	PackageInfo packageInfo = null;
		try {
			// versionName falls back to "0" when there is no package manager or the package is not
			// found.
			if (context.getPackageManager() == null) {
				versionName = "0";
			} else {
				packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				versionName = packageInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0";
		}

    	SchemeRegistry schemeRegistry;
                
        params = new BasicHttpParams();
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "utf-8");
        HttpProtocolParams.setUseExpectContinue(params, false);

        String defaultUserAgent = WisprHttpClient.getUserAgentString(context);
        // For example, a browser agent A, app name N and versionName V give "A N-V".
        String realUserAgent = defaultUserAgent+" "+ context.getString(R.string.app_name)+"-"+versionName;

        if (ESLog.on) Log.i("EasySmart","User-Agent:"+realUserAgent);
        // Set connection timeout to wait to get connection
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        // Set socket timeout to wait for data
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpProtocolParams.setUserAgent(params, realUserAgent);
        
        // Browser compatible hostname verification for https
        X509HostnameVerifier verifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
        // The verifier is set on the library's shared default factory, which both managers then
        // use for https.
        SSLSocketFactory sslS = SSLSocketFactory.getSocketFactory();
        sslS.setHostnameVerifier(verifier);
        
        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80) );
        schemeRegistry.register(new Scheme("https", sslS, 443));
        
        manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        redirectparams = new BasicHttpParams();
        HttpClientParams.setRedirecting(redirectparams, true);
        HttpProtocolParams.setVersion(redirectparams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(redirectparams, "utf-8");
        HttpProtocolParams.setUseExpectContinue(redirectparams, false);
        
		HttpProtocolParams.setUserAgent(redirectparams, realUserAgent);
                
        // Set connection timeout
        HttpConnectionParams.setConnectionTimeout(redirectparams, 30000);
        // Set socket timeout
        HttpConnectionParams.setSoTimeout(redirectparams, 30000);  
        
        redirectmanager = new ThreadSafeClientConnManager(redirectparams, schemeRegistry);
    }
        
    /**
     * Get the user agent of the system. Reflection hack used.
     * @param c context
     * @return the user agent string
     */
    private static String getUserAgentString(Context c) {
        String agent = "";

        try {
            // Creates WebSettings through its declared (Context, WebView) constructor by
            // reflection, to read the user agent without building a WebView; the finally block
            // restores the accessibility flag.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(
                            Context.class, WebView.class);
            constructor.setAccessible(true);

            try {
                    WebSettings settings = constructor.newInstance(c, null);
                    agent = settings.getUserAgentString();
            } finally {
                    constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // If the reflection fails in any way, the agent is read from a real WebView instead.
            agent = new WebView(c).getSettings().getUserAgentString();
        }

        return agent;

    }

	/**
	 * Create and return a http client
	 * @param redirect if true client returned will redirect, else not
	 * @return DefaultHttpClient
	 */
	public DefaultHttpClient getClient(boolean redirect) {
		DefaultHttpClient ret;
		// Each call returns a new client object; only the manager and parameters are shared.
		if (redirect) {
	        ret = new DefaultHttpClient(redirectmanager, redirectparams); 
		} else {
	        ret = new DefaultHttpClient(manager,params);
		}
		return ret;
	}
}
