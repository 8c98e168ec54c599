/*
 * Probes internet reachability with one GET to a fixed ping page when constructed, and records the
 * outcome in package-visible flags that Wispr reads. A body containing a fixed marker means the
 * internet is reachable; otherwise WisprUtils tests the body for WISPr data. A 301 or 302 sets
 * redirectDetected and the body is still read; any other status besides 200 sets error. A null
 * client leaves every flag false.
 */
package com.obdara.android.cm.wispr;

import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class WisprConnectionChecker {

	/**
	 * These flags are set only by the constructor; the getters just read them.
	 */
	boolean httpConnectionAvailable = false;
	boolean wisprDetected = false;

	private String dataAsString = null;

	private int httpStatusCode = 0;
	boolean redirectDetected = false;
	boolean error = false;
	/**
	 * Set only by SSLPeerUnverifiedException, which is caught before IOException, so error stays
	 * false in that case and Wispr's EULA branch can open the browser.
	 */
	private Boolean certificateMissing = false;

	public WisprConnectionChecker(HttpClient httpclient) {
		if (httpclient != null) {
			int firstIndex;
			InputStream is = null;
			HttpEntity entity = null;
			HttpResponse response = null;
			HttpGet httpget = new HttpGet("http://ping.example/webping-s.html");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				response = httpclient.execute(httpget);
				StatusLine status = response.getStatusLine();

				httpStatusCode = status.getStatusCode();

				// Only 200, 301 and 302 are accepted. Any other status sets error and discards the
				// body.
				if (httpStatusCode != HttpStatus.SC_OK
						&& httpStatusCode != HttpStatus.SC_MOVED_PERMANENTLY
						&& httpStatusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
					if (ESLog.on) {
						Log.e("EasySmart",
								"WisprConnectionChecker httpStatusCode "
										+ String.valueOf(httpStatusCode));
					}
					error = true;
					// The entity is taken before returning so the finally block still consumes it
					// and releases the connection.
					entity = response.getEntity();
					return;

				} else if (httpStatusCode == HttpStatus.SC_MOVED_PERMANENTLY
						|| httpStatusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
					redirectDetected = true;
				}

				entity = response.getEntity();

				is = entity.getContent();

				// Reads the whole body in 512-byte chunks until read returns -1.
				byte[] sBuffer = new byte[512];
				while (true) {
					int readBytes = is.read(sBuffer);
					if (readBytes != -1) {
						baos.write(sBuffer, 0, readBytes);
					} else {
						break;
					}
				}

				// The bytes are decoded with the platform default charset.
				dataAsString = new String(baos.toByteArray());
				
				// marker contained only in the real ping page
				firstIndex = dataAsString.indexOf("CAD815E1-DE14-A180-C399-A43362BC3642");
				
				if (firstIndex != -1) {
					httpConnectionAvailable = true;
				} else {
					// Lets check wispr exists
					boolean wisprSupported = WisprUtils
							.wisprSupported(dataAsString);
					if (wisprSupported) {
						wisprDetected = true;
					}
				}

			} catch (SSLPeerUnverifiedException ex) {
				certificateMissing = true;
				if (ESLog.on)
					Log.d("error", ex.getLocalizedMessage());

				if (ESLog.on)
					Log.i("EasySmart", " Connection check: certificate missing");

			} catch (IOException ioe) {
				if (ESLog.on)
					Log.e("EasySmart", "WisprConnectionCheck IOException " + ioe);
				error = true;
			} catch (Exception e) {
				// Other exceptions are only logged and leave every flag false, so the caller sees
				// neither an error nor a connection.
				if (ESLog.on)
					Log.e("EasySmart", "WisprConnectionCheck Exception " + e);
			} finally {
				// Runs on every path, including the early return for a bad status, closing the
				// stream and consuming the entity.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						if (ESLog.on)
							Log.e("EasySmart", "" + e.getLocalizedMessage());
					}
				}

				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
						if (ESLog.on)
							Log.e("EasySmart", "" + e.getLocalizedMessage());
					}
				}
				if (baos != null) {
					try {
						baos.close();
					} catch (IOException e) {
						if (ESLog.on)
							Log.e("EasySmart", "" + e.getLocalizedMessage());
					}
				}
			}
		}
	}

	public boolean isHttpConnectionAvailable() {
		return httpConnectionAvailable;
	}

	public boolean isWisprDetected() {
		return wisprDetected;
	}

	boolean CertificateMissing() {
		return certificateMissing;
	}

	public String getDataAsString() {
		return dataAsString;
	}
}
