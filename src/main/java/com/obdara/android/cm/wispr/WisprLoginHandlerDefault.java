/*
 * Performs one captive-portal login or results poll entirely in its constructor and keeps the
 * outcome for the two getters. It posts a URL-encoded form either to the login URL, with user
 * name, password and fixed fields, or, when polling, to the login results URL with only the button
 * field. doWisprLogin accepts status 200, 301 or 302 and reads the whole body, which the
 * constructor hands to WisprParser. On any other status, a null body or a protocol or I/O error,
 * getWisprData returns null. redirected is true only for 301 or 302.
 */
package com.obdara.android.cm.wispr;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.config.ConfigXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WisprLoginHandlerDefault implements WisprLoginHandler {
	/**
	 * Form field names and fixed values sent in the post.
	 */
	private static String KTextButton = "button";
	private static String KTextLogin = "Login";
	private static String KTextUserName = "UserName";
	private static String KTextPassword = "Password";
	private static String KTextFNAME = "FNAME";
	private static String KText0 = "0";
	private static String KTextOriginatingServer= "OriginatingServer";
	
	private WisprParserData data = null;
	boolean redirected = false;
	private Context context = null;
	WisprLoginHandlerDefault(HttpClient httpclient, WisprParserData wisprData, UsernamePasswordCredentials credentials, boolean poll, Context context) 
	{
		HttpPost httppost;
		this.context = context;
		
		//Lets prepare the HttpPost class for logging in
		if (poll == false) //We're logging in!
		{
			httppost = new HttpPost(wisprData.getLoginURL());
		}
		else //We're polling!
		{
			httppost = new HttpPost(wisprData.getLoginResultsURL());
			if (ESLog.on) Log.i("EasySmart","loginresults url"+ wisprData.getLoginResultsURL());
		}
		
		if (wisprData.getLoginURL() != null) {
			if (ESLog.on) Log.i("EasySmart",wisprData.getLoginURL());
		}
		
		try 
		{
			//Form parameters for the post
			List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair> (2);
			nameValuePairs.add(new BasicNameValuePair(KTextButton, KTextLogin));
			
			if (poll == false) //We're logging in and have credentials
			{
				// credentials must be non-null when logging in; a poll never reads them.
				nameValuePairs.add(new BasicNameValuePair(KTextUserName, credentials.getUserName()));
				nameValuePairs.add(new BasicNameValuePair(KTextPassword, credentials.getPassword()));
				nameValuePairs.add(new BasicNameValuePair(KTextFNAME, KText0));
				nameValuePairs.add(new BasicNameValuePair(KTextOriginatingServer, "http://login.origin.example/"));
			}
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			String dataAsString = doWisprLogin (httpclient, httppost);
		
			if (dataAsString != null)
			{
				// Parsing happens only for accepted responses; data stays null otherwise.
				WisprParser parser = new WisprParser(dataAsString);
				parser.parseResponse();				
				data = parser.getWisprData();
			}
			else {
				if (ESLog.on) Log.e("EasySmart", "WisprLoginHandler doWisprLogin returned null");
			}
		} 
		catch (ClientProtocolException e) 
		{
			if (ESLog.on) Log.e("EasySmart", "WisprLoginHandler ClientProtocolException exception " + e.getLocalizedMessage());
		}
		catch (IOException e) 
		{
			if (ESLog.on) Log.e("EasySmart", "WisprLoginHandler IOException exception "+ e.getLocalizedMessage());
		}
	}
	
	
	private String doWisprLogin(HttpClient httpclient, HttpPost httppost) throws ClientProtocolException, IOException {
		//Finally posting the HTTP data to log in
		HttpResponse response = httpclient.execute(httppost);
		StatusLine status = response.getStatusLine(); 
		
		//302 Found is used with redirected calls in HTTP. We can accept this as a response as well.
		if (status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
			if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				redirected = true;
			}
			//If login successful we can read the received content
			HttpEntity entity = response.getEntity();
			
			InputStream inputStream = entity.getContent();
			String dataAsString = null;
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			
	        int readBytes = 0;
	        
	        byte[] sBuffer = new byte[512];
	       
	        // Reads in 512-byte chunks until end of stream; the body size is not limited.
	        while ((readBytes = inputStream.read(sBuffer)) != -1) {
	                content.write(sBuffer, 0, readBytes);
	        }
	       
	        // Decoded with the platform default charset.
	        dataAsString = new String(content.toByteArray());

	        // With the config flag wispr_debug set, each body is appended to the file after a
	        // timestamped separator; write errors are only logged.
	        if ( ConfigXmlParser.getConfigXmlParser(context).itemBoolean("wispr_debug") == true)
	        {
		        //Just for testability, add this to the data file
				FileWriter fw;
				try {
					fw = new FileWriter( new File("/sdcard/wisprdata.txt"), true);
					fw.append("\n\r\n\r------------------- "+ new Date(System.currentTimeMillis()) +" ------------------------\n\r\n\r"); 
					fw.append(dataAsString);
					fw.flush();
					fw.close();
				} catch (IOException e) {
					if (ESLog.on) Log.e("EasySmart", "Error adding wispr data to file: "+e.getMessage());
				}
	        }
	        
			entity.consumeContent();
			content.close();
			inputStream.close();
			return dataAsString;
		} else {
			if (ESLog.on) Log.e("EasySmart","WisprLogin failed http status code "+String.valueOf(status.getStatusCode()));
			// On a rejected status the body is consumed before returning null, so the connection
			// can go back to the pooled manager.
			EntityUtils.consume(response.getEntity());
			return null;
		}
	}

	@Override
	public WisprParserData getWisprData() {
		return data;
	}

	@Override
	public boolean redirected() {
		return redirected;
	}
}
