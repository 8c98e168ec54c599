/*
 * Shows a page in a JavaScript-enabled WebView and closes itself on one of four events: the user
 * leaves it, the user backs out of a certificate warning, a background check after a link load
 * finds internet access, or two minutes pass since the last timeout reset. resetTimeout and each
 * navigation thread share lasttimeoutstart, so each link load restarts the two-minute window.
 */
package com.obdara.android.cm.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;

public class WebviewActivity extends Activity
{
	/**
	 * Static, so it is shared by all instances; the value is in milliseconds.
	 */
	private static long timeout = 120000; /* 2 min */
	/**
	 * Start stamp of the newest timeout; each sleeping thread compares its own stamp against it.
	 */
	private long lasttimeoutstart;
	private WebView web = null;
	/**
	 * Kept in a field so the dialog's continue button can reach the handler of the latest error.
	 */
	private SslErrorHandler mSSLHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String page = getIntent().getStringExtra("WEBVIEWTARGET");
		setContentView(R.layout.headless_webviewlayout);

		if(ESLog.on) Log.i("EasySmart", "webview url " + page);

		web = (WebView) findViewById(R.id.eulaWebview);
		web.getSettings().setJavaScriptEnabled(true);
		// The first timeout window starts before the page begins to load.
		resetTimeout();

		web.setWebViewClient(new WebViewClient() {
			/*
			 * Lets the user decide whether to continue despite the
			 * certificate error or to leave the page.
			 */
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				if(ESLog.on) Log.i("EasySmart", "ignoring ssl error url" + error.getPrimaryError() + error.toString());

				// Each error overwrites this, so pressing continue proceeds with the most recently
				// stored handler.
				mSSLHandler = handler;
				AlertDialog alertDialog = new AlertDialog.Builder(WebviewActivity.this).create();
				alertDialog.setTitle(WebviewActivity.this.getApplicationContext().getString(R.string.wisprCertificateErrorTitle));
				alertDialog.setMessage(WebviewActivity.this.getApplicationContext().getString(R.string.wisprCertificateErrorMessage));
				alertDialog.setButton(WebviewActivity.this.getApplicationContext().getString(R.string.wisprCertificateErrorButtonContinue), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mSSLHandler.proceed();
					}
				});
				alertDialog.setButton2(WebviewActivity.this.getApplicationContext().getString(R.string.wisprCertificateErrorButtonGoBack), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							WebviewActivity.this.finish();
						}
						catch(Exception e)
						{
							if(ESLog.on) Log.i("EasySmart", e.getLocalizedMessage());
						}
					}
				});
				alertDialog.show();
			}

			/*
			 * On every redirect we check for internet access and, if we
			 * have it, finish() this activity.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if(ESLog.on) Log.i("EasySmart", "loading url " + url);
				// Loading the URL here and returning true keeps every link inside this WebView
				// instead of the default handling.
				view.loadUrl(url);
				// The check runs on its own thread so it does not block the UI thread.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if(PublicInternetCheck.isInternetAccessible()) WebviewActivity.this.finish();
							// Reached even after finish was requested, so each link load restarts
							// the two-minute window.
							WebviewActivity.this.resetTimeout();
						}
						catch(Exception e)
						{
							if(ESLog.on) Log.i("EasySmart", e.getLocalizedMessage());
						}
					}
				}).start();
				return true;
			}
		});

		web.loadUrl(page);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		/*
		 * Finishes the activity as soon as the user leaves it.
		 */
		super.finish();
	}

	/*
	 * Finishes the activity once the timeout has passed without another
	 * call to this method.
	 */
	private void resetTimeout()
	{
		lasttimeoutstart = System.currentTimeMillis();
		// Each call captures its own stamp. For example, calls at t=0 and t=30s start two threads;
		// the first wakes at 120s and finds the stamp now holds the 30s value, so it does nothing.
		final long thistime = lasttimeoutstart;

		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					Thread.sleep(timeout);
				}
				catch(InterruptedException e)
				{
					if(ESLog.on) Log.i("EasySmart", "resetTimout: " + e.getLocalizedMessage());
				}
				// Only the thread from the newest call matches and finishes; in the example above,
				// that is the thread waking at 150s.
				if(thistime == lasttimeoutstart)
				{
					WebviewActivity.this.finish();
				}
			}
		}).start();
	}

}
