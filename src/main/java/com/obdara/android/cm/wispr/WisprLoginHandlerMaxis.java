/*
 * Performs one HTTP form POST against a captive-portal login endpoint and turns the returned page
 * into a WisprParserDataMaxis. All of the work happens in the constructor: it picks the login or
 * login-results URL from the given WisprParserData, builds the form, calls doWisprLogin and parses
 * whatever body comes back. doWisprLogin reads the body, records whether the reply was a redirect,
 * and may append the body to a debug file. getWisprData and redirected only hold results once
 * construction has finished.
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
import java.net.SocketTimeoutException;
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
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WisprLoginHandlerMaxis implements WisprLoginHandler {
    /**
     * Stays null after a protocol error, a non-timeout IOException, or a status other than 200,
     * 301 or 302. It is set otherwise, including after a timeout.
     */
    private WisprParserData data = null;

    private static String KTextOriginatingServer = "URI";
    private static final String KTextUserName = "userId";
    private static final String KTextPassword = "password";
    private final static String SERVICENAME = "serviceName";
    private final static String PRONTOAUTHENTICATION = "ProntoAuthentication";

    private Context context;

    @SuppressWarnings("deprecation")
    WisprLoginHandlerMaxis(final HttpClient httpclient,
                           final WisprParserData wisprData,
                           final UsernamePasswordCredentials credentials,
                           final boolean poll,
                           final Context context) {
        
        // Stored before the request is sent, because doWisprLogin reads the wispr_debug setting
        // through this context.
        this.context = context;
        
        HttpPost httppost;
        
        // A first attempt posts to the login URL. A poll posts an empty form to the login-results
        // URL taken from the same data.
        if (!poll)
            httppost = new HttpPost(wisprData.getLoginURL());
        else
        {
            httppost = new HttpPost(wisprData.getLoginResultsURL());
            if (ESLog.on)
                Log.i("EasySmart", "WisprLoginHandlerMaxis loginresults url" + wisprData.getLoginResultsURL());
        }
        
        if (wisprData.getLoginURL() != null)
        	if (ESLog.on) Log.i("EasySmart", wisprData.getLoginURL());

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            
            // Only the first attempt sends fields: user name, password, a fixed service name and a
            // fixed originating URL, all form-encoded.
            if (!poll)
            {
                nameValuePairs.add(new BasicNameValuePair(KTextUserName, credentials.getUserName()));
                nameValuePairs.add(new BasicNameValuePair(KTextPassword, credentials.getPassword()));
                nameValuePairs.add(new BasicNameValuePair(SERVICENAME, PRONTOAUTHENTICATION));
                nameValuePairs.add(new BasicNameValuePair(KTextOriginatingServer,
                        "http://www.google.com"));
            }
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            final String dataAsString = doWisprLogin(httpclient, httppost);

            // A null body means the status was not 200, 301 or 302, and data is then left null.
            if (dataAsString != null) {
                data = new WisprParserDataMaxis();
                data.parse(dataAsString);
            }
            else
            {
                if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis doWisprLogin returned null");
            }
        } catch (ClientProtocolException e) {
            if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis ClientProtocolException exception " + e.getLocalizedMessage());
        } catch (ConnectTimeoutException e) {
            if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis ConnectTimeoutException exception " + e.getLocalizedMessage());
            // A timeout still yields data. parse(null) only sets the fixed logout URL, and
            // responseCode is then forced to 50, the same value WisprParserDataMaxis assigns when
            // the page holds its success marker.
            data = new WisprParserDataMaxis();
            data.parse(null);
            data.responseCode = 50;
        } catch (SocketTimeoutException e) {
            if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis SocketTimeoutException exception " + e.getLocalizedMessage());
            data = new WisprParserDataMaxis();
            data.parse(null);
            data.responseCode = 50;
        } catch (IOException e) {
            if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis IOException exception " + e.getLocalizedMessage());
        }
    }

    /**
     * Set to true only for a 301 or 302 reply, and never reset.
     */
    boolean redirected = false;
    /**
     * Executes the POST. For a 200, 301 or 302 reply it returns the whole body as a string; for
     * any other status it discards the body and returns null. Protocol and I/O errors, including
     * timeouts, propagate to the constructor.
     */
    private String doWisprLogin(final HttpClient httpclient, final HttpPost httppost)
            throws ClientProtocolException, IOException {
        final HttpResponse response = httpclient.execute(httppost);
        final StatusLine status = response.getStatusLine();

        if (status.getStatusCode() == HttpStatus.SC_OK
                || status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
            if (status.getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY || status.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY)
                redirected = true;

            final HttpEntity entity = response.getEntity();
            InputStream inputStream = entity.getContent();

            // The body is copied in 512-byte chunks until read returns -1, so a 1300-byte body
            // takes reads of 512, 512 and 276 bytes.
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] sBuffer = new byte[512];
            while (true) {
                final int readBytes = inputStream.read(sBuffer);
                if (readBytes == -1) {
                    break;
                }
                content.write(sBuffer, 0, readBytes);
            }

            // Decoded with the platform default charset, since no charset is given.
            final String dataAsString = new String(content.toByteArray());
            
            ConfigXmlParser parser = ConfigXmlParser.getConfigXmlParser(context);
            // When the wispr_debug config item is true, each body is appended with a timestamp
            // header to a file on external storage. A write failure is only logged and does not
            // stop the login.
            if (parser.itemBoolean("wispr_debug")) {
                try {
                    FileWriter fw = new FileWriter(new File("/sdcard/wisprdata.txt"), true);
                    fw.append("\n\r\n\r------------------- ");
                    fw.append(new Date(System.currentTimeMillis()) + " ------------------------");
                    fw.append("\n\r\n\r");
                    fw.append(dataAsString);
                    fw.flush();
                    fw.close();
                } catch (IOException e) {
                    if (ESLog.on) Log.e("EasySmart", "Error adding wispr data to file: " + e.getMessage());
                }
            }

            //cleanup the stream etc.
            entity.consumeContent();
            content.close();
            inputStream.close();

            return dataAsString;
        }
        else
        {
            if (ESLog.on) Log.e("EasySmart", "WisprLoginHandlerMaxis failed http status code " + String.valueOf(status.getStatusCode()));
            // Consuming the entity releases the connection back to the client.
            EntityUtils.consume(response.getEntity());
        }
        return null;
    }

    public WisprParserData getWisprData() {
        return data;
    }

    public boolean redirected() {
        return redirected;
    }
}
