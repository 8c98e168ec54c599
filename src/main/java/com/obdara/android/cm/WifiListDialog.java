/*
 * Activity that runs only while Wi-Fi is not connected: it lists nearby networks chosen by
 * ssidFilter and connects to the one the user picks. It binds to UpdaterService and reports
 * WifiDialogOn when the list appears and WifiDialogOff with the chosen id on destroy. A saved
 * network is enabled directly, an open unknown one is added with an empty password, and a secured
 * unknown one goes through PasswordQueryDialog, whose PasswordQueried callback adds it. Once
 * connecting starts, ShowProgressDialog waits for a Wi-Fi broadcast, and wifiEvent then closes the
 * activity. A 120 second timeout closes the list if nothing is picked.
 */
package com.obdara.android.cm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obdara.android.cm.config.OfficeHours;
import com.obdara.android.cm.ssidmgr.SSID;
import com.obdara.android.cm.ssidmgr.SsidDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiListDialog extends Activity implements PasswordQueryObserver, WifiEventObserver
{
	private final Context context = this;
	/**
	 * Set once the list is shown, so that onServiceConnected can still send WifiDialogOn if the
	 * binding completes after the dialog appeared.
	 */
	private boolean dialogOn = false;
	
	private ScanResult wifi = null;
	private WifiManager wifimanager = null;
	private IUpdaterService mService = null;
	private WifiDialogDelay delay =null;
	/**
	 * Stays -1 unless a network is added or enabled from the list; onDestroy hands it to
	 * WifiDialogOff.
	 */
	private int networkId = -1;
	private Handler handler = null;
	private AlertDialog alert = null;
	private ProgressDialog mDlg = null;
	private PasswordQueryDialog passwordDialog = null;
	private WifiEventListener mWifiEventListener = null;

	@Override
	protected void onDestroy()
	{
		// Drops a pending timeout so it cannot dismiss the dialog or finish after destruction.
		handler.removeCallbacks(mTimeOut);
		if ( mWifiEventListener != null)
			getApplicationContext().unregisterReceiver(mWifiEventListener);
		if ( mDlg != null)
			mDlg.dismiss();
		if (mService != null) {
			try {
				mService.WifiDialogOff(networkId);
			} catch (RemoteException e) {
				if ( ESLog.on )
					Log.e("EasySmart", "onDestroy Could not send WiFi dialog off message to service");
			}
		}
		// Always unbinds, matching the unconditional bindService in onCreate.
		unbindService(mConnection);
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        
		super.onCreate(savedInstanceState);
		
		// Check all preconditions
		
		bindService( new Intent(this, UpdaterService.class), mConnection, Context.BIND_AUTO_CREATE);
		
		delay = new WifiDialogDelay(context.getApplicationContext());
		// Where we can get scan results?
		WifiInfo info = null;
		wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if ( wifimanager != null )
			info = wifimanager.getConnectionInfo();
		else
			finish(); // Live to fight another day
		
		handler = new Handler();
		// The list is offered only when there is no connection info or the connection has network
		// id -1; otherwise the activity finishes at once.
		if ( info == null || info.getNetworkId() == -1 ) {
			// probeonly false marks the returned networks as prompted now; poweron false is passed
			// through to each record's seenNow.
			final List<ScanResult> scanResult = ssidFilter(wifimanager.getScanResults(), this, false, false);
			// Do we have scan results and was Wi-Fi turned already on?
			if ( scanResult != null ) {
				int wifiCount = scanResult.size();
				if ( ESLog.on )
					Log.i("EasySmart","scanResult. count=" + wifiCount);
				if ( wifiCount > 0 ) {
					// The SSIDs keep the order of scanResult, so a clicked list position indexes
					// straight back into scanResult.
					String[] items = new String[wifiCount];
					Iterator<ScanResult> iter = scanResult.iterator();
					int i = 0;
					while (iter.hasNext()) {
						ScanResult result = iter.next();
						items[i] = result.SSID;
						i++;
					}
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					View layout = inflater.inflate(R.layout.headless_wifi_list_dialog, (ViewGroup)findViewById(R.id.layout_root));
					TextView tv = (TextView)layout.findViewById(R.id.message);
				
					String msg = getString(R.string.wifidialogmessage);
					// The message template's "###" is replaced by the count, e.g. three networks
					// give "3".
					tv.setText(msg.replace("###","" + wifiCount));	
					ListView lv = (ListView) layout.findViewById(R.id.items);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,items);
					lv.setAdapter(adapter);
					lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Once a choice is made the timeout is removed, so it cannot cut off
							// the password or progress dialog.
							handler.removeCallbacks(mTimeOut);
							wifi = scanResult.get(position);
							int networkid = WifiUtils.getNetworkId(wifimanager, wifi);
							// -1 means no saved configuration has this SSID.
							if ( networkid == -1) {
								if ( WifiUtils.securedNetwork(wifi.capabilities)) {
									// For a secured network the list stays open; PasswordQueried
									// dismisses it after the password arrives.
									passwordDialog = new PasswordQueryDialog();
									passwordDialog.queryPassword(WifiListDialog.this, WifiListDialog.this, wifi, true );
								}
								else {
									networkId = WifiUtils.addNetwork(getApplicationContext(), wifimanager, wifi, "");
									alert.dismiss();
									ShowProgressDialog();
								}
								
							}
							else {
								networkId = networkid;
								Boolean enabled = wifimanager.enableNetwork(networkid,true);
								if ( ESLog.on )
									Log.i("EasySmart", "network id " + networkid + " " + enabled);
								alert.dismiss();
								ShowProgressDialog();
							}
						}						
					});
					Button b1 = (Button)layout.findViewById(R.id.button1);
					Button b2 = (Button)layout.findViewById(R.id.button2);
					int buttonTextId;
					// When ShowNever is true, the first button gets the delay text and the second
					// "never" button is made visible; otherwise the second button keeps its layout
					// visibility.
					if ( delay.ShowNever() )
						buttonTextId = R.string.text_wifi_delay;
					else
						buttonTextId = R.string.text_wifi_remind;
					b1.setText(buttonTextId);
					b1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							delay.setDelay();
							alert.dismiss();
							finish();
						}
					});
					b2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {

							delay.setNever();
							alert.dismiss();
							finish();							
						}
					});
					if ( delay.ShowNever() )
						b2.setVisibility(View.VISIBLE);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);

					builder.setView(layout);					
					builder.setTitle(getString(R.string.wifidialogtitle));
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {							
							finish();
						}
					});
					alert = builder.create();
					// 120000 ms is two minutes, after which mTimeOut closes the list and the
					// activity.
					handler.postDelayed(mTimeOut, 120000);
					alert.show();
					dialogOn = true;
					// If the service is not bound yet, onServiceConnected sends WifiDialogOn later
					// because dialogOn is set.
					if (mService != null) {
						try {
							mService.WifiDialogOn();
						} catch (RemoteException e) {
							if ( ESLog.on )
								Log.e("EasySmart", "Could not send WiFi dialog on message to service");
						}
					}
				}
				else
					finish();
			}
			else
				finish();
		}
		else
		{
			if ( ESLog.on )
				Log.d("EasySmart","Connection manager already connected");
			finish();
		}
	}
	/**
	 * Filters the scan results down to the networks that should be prompted for,
	 * updating the stored SSID records on the way.
	 */
	static List<ScanResult> ssidFilter(List<ScanResult> scanResult,Context ctx, boolean probeonly, boolean poweron)
	{	
		// Stays null when scanResult is null; otherwise the result is a list that may be empty.
		List<ScanResult> nl = null;
		if ( scanResult != null ) {
			// First find the most probable group id to use, counting how many hits/group
			// The non database hits are counted with groupid 0
			SsidDb ssiddbinst = new SsidDb(ctx);
			ssiddbinst.open();
			
			// Maps a group id to the number of scan entries in it; networks not in the database
			// are counted under 0.
			Map<Integer,Integer> scanResultGroups = new HashMap<Integer,Integer>(); 
			// Find most probable net grp id and promptedday
			int lastpromptedday = 0;
			int actualpromptedday = 0;
			int dayOfYear = SSID.getday();
			Iterator<ScanResult> scanIter = scanResult.iterator();
			while (scanIter.hasNext()) {
				ScanResult sr = scanIter.next();
				String ssid = sr.SSID;
				SSID s = ssiddbinst.getSSID(ssid, 0);
				int grid = 0; // Non db net entries
				if ( s != null ) {
					grid = s.groupId;
				}
				Integer value = scanResultGroups.get(grid);
				if ( value == null)
					value = 0;
				scanResultGroups.put(grid, value+1);	
				// check prompted day of neighbours
				if ( s != null ) {
					// Wrap over new year 
					int lastpromptedday1;
					// Wrap over the year. With today at 10, a stored 350 ranks as 350 and a stored
					// 5 ranks as 36605, so the latest day up to today wins and 5 becomes
					// actualpromptedday.
					if ( s.lastpromptedday > dayOfYear)
						lastpromptedday1 = s.lastpromptedday;
					else
						lastpromptedday1 = s.lastpromptedday + 366 * 100;
					if (lastpromptedday < lastpromptedday1) {
						lastpromptedday = lastpromptedday1;
						actualpromptedday = s.lastpromptedday;
					}
				}
			}
			// Check max group id, and get the most probable
			int groupId = 0;
			int maxCount = 0;
			Iterator<Map.Entry<Integer, Integer>> groupIter = scanResultGroups.entrySet().iterator();				
			while (groupIter.hasNext() ) {
				Map.Entry<Integer,Integer> entry = groupIter.next();
				if ( entry.getValue() > maxCount ) {
					maxCount = entry.getValue().intValue();
					groupId = entry.getKey();
				}
			}
			// If no existing 
			if ( groupId == 0)
				groupId = ssiddbinst.getMaxGroupId() + 1;
			
			nl = new ArrayList<ScanResult>();
			// Several access points can share an SSID; donessids makes only the first such
			// ScanResult count.
			List<String> donessids = new ArrayList<String>();
			Iterator<ScanResult> iter = scanResult.iterator();
			
			// Office machine via office hours?
			OfficeHours officeHours = new OfficeHours(ctx);							
			
			// Cell id 0 is used for every lookup and for every new record.
			int cellid  = 0; // UNDEFINED
			try {
				while (iter.hasNext()) {
					ScanResult sr = iter.next();
					String ssid = sr.SSID;
					// Only the first occurrence of each ssid is handled
					if ( !donessids.contains(ssid)) {
						donessids.add(ssid);
						// Get from Db, create new if not exists
						SSID s = ssiddbinst.getSSID(ssid, cellid);
						if ( s  == null ) {
							s = new SSID(ssid,cellid);
						}
						// If have neighbours with later last prompted 
						if ( actualpromptedday > 0 ) {
							// Each record takes the neighbours' latest prompted day, so a prompt
							// for one network counts for the networks seen with it.
							s.lastpromptedday =actualpromptedday;
						}
						// Update params
						s.dumpMe();
						s.seenNow(officeHours.isOfficeHour(),poweron);
						if ( s.shouldShow() ) {
							if ( ESLog.on )
								Log.i("EasySmart","PROMPTME!" );
							nl.add(sr);
							// Show now - only if not probe
							if ( !probeonly )
								s.promptNow();							
						}
						
						s.dumpMe();
						// Put with group id 
						s.groupId = groupId;
						ssiddbinst.putSSID(s);
					}
				}
			} catch( Exception ex ) {
				if ( ESLog.on )
					Log.i("EasySmart","WifiDialog failed : " + ex.getStackTrace());				
			}
			ssiddbinst.close();
			
		}
		return nl;
	}

	/**
	 * Fires if nothing is picked in time: closes the list and the activity.
	 */
	private Runnable mTimeOut = new Runnable() {
		public void run() {
			alert.dismiss();
			finish();
		}
	};
	
	private ServiceConnection mConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = IUpdaterService.Stub.asInterface(service);
			if (dialogOn) {
				try {
					mService.WifiDialogOn();
				} catch (RemoteException e) {
					if ( ESLog.on )
						Log.e("EasySmart", "" + e.getMessage());
				}
			}
		}

		// Called when the connection with the service disconnects
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			// Losing the service also ends the activity.
			finish();
		}
	};

	@Override
	public void PasswordQueried(String password, ScanResult wifi) {
		// Called by PasswordQueryDialog with the entered password for the chosen secured network.
		networkId = WifiUtils.addNetwork(getApplicationContext(), wifimanager, wifi, password);
		alert.dismiss();
		ShowProgressDialog();	
	}

	@Override
	public void PasswordCancelled() {}
	
	/**
	 * The receiver is registered on the application context and is unregistered in wifiEvent or
	 * onDestroy. The first matching Wi-Fi broadcast therefore ends the activity.
	 */
	private void ShowProgressDialog()
	{
		mWifiEventListener = new WifiEventListener(this);
		IntentFilter wifiFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		// ProgressDialog.show already displays the dialog; the cancelable flag lets the user close
		// it with Back.
		mDlg = ProgressDialog.show(this, "", getString(R.string.connecting), true);
		mDlg.setCancelable(true);
		mDlg.show();
		getApplicationContext().registerReceiver(mWifiEventListener, wifiFilter);
	}
	/**
	 * Called from WifiEventListener. Nulling the listener and dialog stops onDestroy from
	 * unregistering or dismissing them a second time.
	 */
	public void wifiEvent() {
		if ( mWifiEventListener != null)
			getApplicationContext().unregisterReceiver(mWifiEventListener);
		if ( mDlg != null) {
			mDlg.dismiss();
			mDlg = null;
		}
		mWifiEventListener = null;
		finish();
	}
}
