/*
 * Loads an operator hotspot list in XML into OperatorlistDb and answers lookups against that
 * table. The constructor decides the source: with a URL, run downloads and parses the list;
 * without one, it imports the bundled asset only while the table is empty and then the sdcard file
 * if it exists. importFromParser empties the table and the EAP-SIM config file, then adds one row
 * per SSID. It then stores the list version in preferences and asks UpdaterService to show a
 * toast. checkDbForSsidScan matches Wi-Fi scan results against the table and adds provisioned
 * networks to the WifiManager when their signal meets the row's roam-in level.
 */
package com.obdara.android.cm.wispr.operatorlist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.R;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.WifiUtils;
import com.obdara.android.cm.emsc.ELog;
import com.obdara.android.cm.emsc.EMSClient;
import com.obdara.android.cm.emsc.EMSHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xml.sax.InputSource;

public class ImportOperatorList implements Runnable {
	private Context context = null;
	private WifiManager wifiManager = null;
	private OperatorlistDb mWdb = null;	
	/**
	 * url and version are set only by the second constructor, and wifiManager only by the first,
	 * so each instance has one of the two groups left null.
	 */
	private String url = null;
	private String version = null;
	
	private final static String internalFile = "OperatorList.xml";
	/**
	 * Fixed external-storage path, checked on every run that has no URL.
	 */
	static final String testFile = "/sdcard/OperatorList.xml";
	
	public ImportOperatorList(Context con, WifiManager wm, OperatorlistDb wdb) {
		this.context = con;
		this.wifiManager = wm; 
		this.mWdb = wdb;
	}
	
	public ImportOperatorList(Context con, String url, String version, OperatorlistDb wdb) {
		this.context = con;
		this.url = url;
		this.version = version; 
		this.mWdb = wdb;
	}
	
	/**
	 * Returns the response body, or "" when the request fails or has no entity. The finally block
	 * consumes the entity so the connection is released.
	 */
	private String getHttp(String url) {
		
		String myReply = "";
		
		HttpEntity resEntityGet = null;
		 
		try{
		 
		    HttpClient httpclient = EMSClient.getHttpClient(false);
		 
		 
		    HttpGet httpget = new HttpGet(url);
		 
		    HttpResponse responseGet = httpclient.execute(httpget);  
		 
		    resEntityGet = responseGet.getEntity();  
		 
		    if (resEntityGet != null) {  
		        myReply = EntityUtils.toString(resEntityGet);
		        ELog.f("myReply: " + myReply.length() + " chars");
		 
		    }
		 
		}catch (Exception e) {
		    if (ESLog.on) {Log.e("EasySmart", "" + e.getMessage());}
		 
		}
		finally{
		    try{if (resEntityGet != null) resEntityGet.consumeContent();}catch(IOException e){if (ESLog.on) {Log.e("EasySmart", "" + e.getMessage());}}
		}
		return myReply;
	}
	public void run() {
		if (url != null) {
			doHttpImport();
		} else {
			AssetManager am = context.getAssets();
			// The record count is read only to decide whether the bundled list is needed; the
			// cursor is closed at once.
			Cursor list = mWdb.fetchAllRecords();
			int count=list.getCount();
			list.close();
			// The asset is imported only into an empty table, so an existing list is not replaced
			// by the bundled one.
			if (count==0) {
				InputStream is;
				try {
					is = am.open(internalFile);
					InputSource iss = new InputSource(is);
					OperatorListHandler parser = new OperatorListHandler(context);
					parser.parseContent(iss);
					importFromParser(parser);
					if(ESLog.on) Log.i("EasySmart", " import operatortlist from assets");
				
				} catch (FileNotFoundException fe) {
					if(ESLog.on) Log.i("EasySmart", " no operatorlist in assets");
				} catch (IOException e) {
					if(ESLog.on) Log.i("EasySmart", " assets operatorlist exception "+e);
				}
			}
		
			// This runs after the asset step, and importFromParser deletes all rows first, so when
			// the sdcard file exists its contents replace whatever the asset loaded.
			File file = new File(testFile);
			FileReader testFileReader = null;
			try {
				testFileReader = new FileReader(file);
			} catch (FileNotFoundException e1) {
			}
			if (testFileReader !=null) {
				OperatorListHandler parser = new OperatorListHandler(context);
				InputSource isTest = new InputSource(testFileReader);
				parser.parseContent(isTest);
				importFromParser(parser);
				if (ESLog.on) {Log.i("EasySmart", " import operatorlist from sdcard");}
			}
		}
	}
	 
	public void importFromParser(OperatorListHandler parser) {
		int addCount = 0;
		// The EAP-SIM file is cleared even when the parser or its data is null, so the addAp calls
		// below rebuild it from scratch.
		OperatorListEapSim.clear(context);
		boolean networkAdded = false;
		if (parser != null) {
			if (parser.operssiddata != null) {
				// The table is emptied before inserting, so every import replaces the whole list
				// rather than merging into it.
				mWdb.deleteAll();
				for (int i = 0; i < parser.operssiddata.size(); i++) {
					OperatorSsidData data = parser.operssiddata.elementAt(i);
					int ssidCount = data.ssidList.size();
					for (int n = 0 ; n < ssidCount; n++) {
						// SIM entries are appended to the EAP-SIM config and also stored in the
						// table by the code below.
						if (data.eap.equalsIgnoreCase("SIM")) {
							try {
								OperatorListEapSim.addAp(context, data.ssidList.get(n));	
								networkAdded = true;
							} catch (IOException e) {
								if (ESLog.on) Log.i("EasySmart", "error adding EAP-SIM entry: "+e.getLocalizedMessage());
							} 
						}
						Cursor indb =  mWdb.fetchSsid(data.ssidList.get(n));
						// The table was emptied above, so a row exists here only if an earlier
						// entry in this same list used the SSID. For example, an SSID listed under
						// two operators keeps the first operator's row.
						if (indb.getCount() < 1) {
							// The realm string is looked up by the entry's realmId; an unknown id
							// is stored as "".
							String realmStr = parser.wlanRealmMap.get(data.realmId);
							if (realmStr == null) {
								realmStr = "";
							}
							mWdb.createEntry(data.ssidList.get(n), "sdcard",  
									data.name, "wispr", "prio ", "roamno", 
									realmStr, "wifi", 
								data.roam_in, data.roam_out, data.trusted, 
								data.provisioned, data.id,  data.password); 
							addCount++;
					     } else {
					    	 if(ESLog.on) Log.i("EasySmart", "count for this ssid >1");
					     }
					     indb.close();
					}
				}
			}
		}
		// The Wi-Fi configuration is saved only when at least one SIM network was added and a
		// WifiManager was supplied, which happens only with the first constructor.
		if (networkAdded) {
			if (wifiManager != null) {
				wifiManager.saveConfiguration();
			}
		}
		
		if (ESLog.on) {Log.d("EasySmart", " total added networks "+addCount);}
		ShowToast(context, context.getResources().getString(R.string.operatorImportDone)+ " " + addCount);
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();
		// Stores the list version under "OPERATORLIST.XML"; with the first constructor, version is
		// null.
		e.putString("OPERATORLIST.XML", version);
		e.commit();
		// Only HTTP imports are reported through EMSHandler.
		if (url != null) {
			EMSHandler.log(" operatorlist import done. Added networks: "+addCount); 
		}
	}
	
	private void doHttpImport() {
		String toparse = getHttp(url);
		// Skip anything before the XML content; nothing to parse if there is none
		int start = toparse.indexOf('<');
		toparse = start >= 0 ? toparse.substring(start) : null;
		if (toparse != null) {
			ShowToast(context, context.getResources().getString(R.string.operatorImportStarted));
			OperatorListHandler parser = new OperatorListHandler(context);
			parser.parseContent(new InputSource(new StringReader(toparse)));
			
			importFromParser(parser);
		}
	}
	/**
	 * Sends the text to UpdaterService in an intent with the custom toast action, and the service
	 * shows it.
	 */
	private void ShowToast(Context context, String msg) {
		Intent updateservice = new Intent(context,UpdaterService.class);
		updateservice.setAction("com.obdara.cm.ACTION_SHOW_TOAST");
		updateservice.putExtra("message", msg);
		context.startService(updateservice);
	}
	
	/**
	 * Checks if new scan result is in our db and adds it to wifi network list if roam rssi is good enough
	 */
	public void checkDbForSsidScan() {
		// Checks each scan result that is not already a configured network against the table, and
		// adds it to Wi-Fi when the conditions below hold.
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		if (wifimanager != null) {
			List<WifiConfiguration> conf = wifimanager.getConfiguredNetworks();
			List<ScanResult> allNetworks = wifimanager.getScanResults();
			if (ESLog.on && conf != null && conf.size()>0) {
				Log.i("EasySmart", "Remembered networks");
				for (WifiConfiguration config : conf) {
					Log.i("EasySmart", ""+config.SSID);
				}
			}
			
			if (allNetworks != null && allNetworks.size()>0) {
				
				for(ScanResult scanResult : allNetworks ) {
					String scanSSID = scanResult.SSID;
					boolean remembered = false;
					
					if (conf != null && conf.size()>0) {
						for (WifiConfiguration config : conf) {
							// Configured SSIDs are stored in quotes, so stripQuote turns
							// "\"Cafe\"" into "Cafe" before it is compared with the scan SSID.
							if (config.SSID != null && stripQuote(config.SSID).equals(scanSSID)) {
								remembered = true; 
								if (ESLog.on) {Log.i("EasySmart", "Remembered already:"+scanSSID);}
							}
						}					
					}
					if (remembered == false ) {
						Cursor res = mWdb.fetchSsid(scanSSID);
						// Check if this network is in database
						if (res.moveToFirst()) {
							// Check if it has been already added to wifi
							int netid = res.getInt(res.getColumnIndex("networkid"));
							// A networkid of 0 is treated as not yet added to the Wi-Fi manager.
							if (netid == 0) {
								// Add to wifi manager if provisioned and rssi high enough
								int roamin = res.getInt(res.getColumnIndex("roamin"));
								int provisioned = res.getInt(res.getColumnIndex("provisioned"));
								
								// Scan levels are in dBm. With level -70 and roamin -75, -70 >=
								// -75 holds, so a provisioned network is added; at -80 it is
								// skipped.
								if (scanResult.level >= roamin && provisioned != 0) {
									String password = res.getString(res.getColumnIndex("password"));
									netid = WifiUtils.addNetwork(context, wifimanager, scanResult, password);
									// Saving the returned id makes later scans take the "already
									// added" branch for this SSID.
									mWdb.setNetworkId(scanSSID, netid);
									if (ESLog.on) {Log.d("EasySmart", "network add ssid="+scanSSID+ " networkid="+netid + " current="+scanResult.level + " required="+ roamin);}
								} else {
									if (ESLog.on) {Log.d("EasySmart", "network not added because of threshold ssid="+scanSSID+ " current="+scanResult.level + " required="+ roamin);}
									
								}
							} else {
								if (ESLog.on) {Log.d("EasySmart", "network has been already added ssid="+scanSSID+ " networkid="+netid);}
							}
						} else {
							if (ESLog.on) {Log.d("EasySmart", "network not found in db "+scanSSID);}
						}
						res.close();
					}
				}
			}
		}
	}

	/**
	 * Returns the "realmid" column for the SSID, or "" when the table cannot be opened or has no
	 * row for it.
	 */
	public String getWisprLoginString(String ssid) {
		String ret = "";
		
		OperatorlistDb wdb = new OperatorlistDb(context);
		if (wdb.open()) {
			Cursor res = wdb.fetchSsid(ssid);
			if(res != null && res.getCount()>0 && res.getColumnCount() > 0) {
				ret = res.getString(res.getColumnIndex("realmid"));
			}
			if (res != null) {
				res.close();
			}
			wdb.close();
		}       
		return ret;
	}
	/**
	 * Finds the SSID's "apid", then returns every SSID stored under that same apid. Returns null
	 * when the SSID is not in the table.
	 */
	public ArrayList<String> getGroupSsids(String ssid) {
		OperatorlistDb wdb = new OperatorlistDb(context);
		wdb.open();
        Cursor res = wdb.fetchSsid(ssid);
        ArrayList<String> ret=null;
		if(res != null && res.getCount()>0 && res.getColumnCount() > 0) {
			Cursor res2 = wdb.fetchSameId(res.getString(res.getColumnIndex("apid")));
			if(res2 != null && res.getCount()>0 && res.getColumnCount() > 0) {
				ret = new ArrayList<String>(res2.getCount());
				for(int i=0;i < res2.getCount();i++){
					ret.add(res2.getString(res2.getColumnIndex("ssid")));
					res2.moveToNext();
	            }
				res2.close();
			}
			res.close();
		}
		wdb.close();
        return ret ;
	}

	/**
	 * Removes every double quote, not just the ones at the ends: "\"a\"b\"" becomes "ab".
	 */
	private String stripQuote(String sSID) {
		String ret = "";
		
		for (int i = 0; i < sSID.length(); i++) {
			if (sSID.charAt(i) != '\"')
			ret+=sSID.charAt(i);
		}
		
		return ret;
	}

	public boolean FoundInList(String ssid) {
		
		boolean ret = false;
		// Null or empty SSIDs return false without opening the table; false is also returned when
		// the table cannot be opened.
		if (ssid == null || ssid.length()<=0) return ret;
		
		OperatorlistDb wdb = new OperatorlistDb(context);
		if (wdb.open()) {
			Cursor res = wdb.fetchSsid(ssid);
			if (res.getCount() > 0) {
				ret = true;
			} else {
				ret = false;
			}
			res.close();
			wdb.close();
		} 
		
		return ret;
	}
}
