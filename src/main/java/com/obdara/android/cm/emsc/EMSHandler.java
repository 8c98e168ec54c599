/*
 * Talks to a remote management server and keeps a small activity log. startSolicit checks the
 * network, then on a background thread fetches a list of releases and, for each kind of release
 * (operator list, EULA, KML, config XML, bts database, APK, IPsec policy files, apps archive),
 * downloads and applies it when its releaseId+version differs from the value saved in
 * SharedPreferences under that kind's key. Each log() call adds a timestamped entry to a shared
 * static list, rewrites ems.log from it and sends a broadcast. log() and the download thread use
 * the static context that the constructor sets, so an instance must be built before either runs.
 */
package com.obdara.android.cm.emsc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import com.obdara.android.cm.BtsDbHelper;
import com.obdara.android.cm.ESLog;
import com.obdara.android.cm.EmsValidation;
import com.obdara.android.cm.UpdaterService;
import com.obdara.android.cm.config.ConfigXmlParser;
import com.obdara.android.cm.wispr.operatorlist.ImportOperatorList;
import com.obdara.android.cm.wispr.operatorlist.OperatorlistDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

public class EMSHandler {
	/**
	 * Directory that the apps archive is extracted into.
	 */
	public static final String ES_APPS_DIR = "/data/data/com.obdara.android.cm/files/apps/";
	private static final String PATH = "/data/data/com.obdara.android.cm/files/";
	private static Context context;
	/**
	 * Read once by the static initializer and rewritten in full by every log() call.
	 */
	private static File emsFile = new File(PATH + "ems.log");
	
	private static FileOutputStream emsLogs;
	/**
	 * Shared by all instances and threads; log entries in oldest-first order, trimmed by log() to
	 * 99.
	 */
	private static List<String> lines = new ArrayList<String>();
	/**
	 * Bytes of the policy, certificate and key files collected during one solicit, keyed by
	 * upper-cased URL; written to disk only after the whole set validates.
	 */
	private Map<String, byte[]> policy = new HashMap<String, byte[]>();	
	/**
	 * releaseId+version of the latest POLICY.XML release seen; saved to prefs only when the policy
	 * set is applied.
	 */
	private String policyxmlversion = "0";	
	/**
	 * Installed app version, compared with the version taken from APK file names.
	 */
	private String versionName;

	private OperatorlistDb mWdb = null;

	static {
		// Restores earlier entries so the log survives a restart; if the file is missing the
		// IOException is caught and the list starts empty.
		FileInputStream fi;
		String buffer = "";
		try {
			fi = new FileInputStream(emsFile);
			byte[] buf = new byte[4096];
			int i = 0;
			while (true) {
				i = fi.read(buf);
				if (i < 0)
					break;
				buffer += (new String(buf, 0, i));
			}
			fi.close();
			// split into lines
			String[] data = buffer.split("\n");
			for (String s : data) {
				lines.add(s);
			}
		} catch (IOException e) {
			Log.e("EasySmart", "EMS log cannot be opened.");
		}
	}	

	/**
	 * The context goes into a static field, so the last instance built decides which context log()
	 * and every download thread use.
	 */
	public EMSHandler(Context c, OperatorlistDb db) {
		context = c;
		mWdb = db;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// With "0" any APK version with a first part above 0 counts as newer, e.g. "0" against
			// "1.2" compares 0 < 1.
			versionName = "0";
		}
	}

	/**
	 * The pattern gives month-day and a 12-hour clock with no AM/PM marker, so entries made at 9
	 * and 21 o'clock show the same hour.
	 */
	public static void log(String s) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd hh:mm:ss");
		lines.add(sdf.format(new Date(System.currentTimeMillis())) + " " + s
				+ "\n");
		// keep the log below 100 lines
		while (lines.size() >= 100)
			lines.remove(0);
		try {
			// The file is replaced, not appended to, with getLogLines(), so it holds the same
			// capped set of entries, newest first.
			emsLogs = new FileOutputStream(emsFile);
			emsLogs.write(getLogLines().toString().getBytes());
			emsLogs.flush();
			emsLogs.close();
		} catch (IOException e) {
			if (ESLog.on) Log.e("EasySmart", "error initialize EMS logs: " + e.getMessage());
		}
		finally
		{
			// Sent in finally, so listeners are told even when the file write failed; they can
			// read the entries from getLogLines().
			Intent i = new Intent("com.obdara.cm.ACTION_EMS_EVENT");
			context.sendBroadcast(i);
		}
	}

	/**
	 * Walks the list backwards to put the newest entry first; entries from log() carry their own
	 * "\n", e.g. [a\n, b\n] gives "b\na\n".
	 */
	public static CharSequence getLogLines() {
		StringBuilder sb = new StringBuilder();
		for (int i = lines.size() - 1; i >= 0; i--) {
			sb.append(lines.get(i));
		}
		return sb;
	}

	/**
	 * Returns the body as text, or "" when the request throws or there is no entity; callers treat
	 * "" as a failed fetch.
	 */
	private String getHttp(String url) {
		String reply = "";
		HttpEntity resEntityGet = null;
		try {
			HttpClient httpClient = EMSClient.getHttpClient(false);
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = httpClient.execute(get);
			resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				reply = EntityUtils.toString(resEntityGet);
				if (ESLog.on) ELog.f("myReply:" + reply);
			}
		} catch (Exception e) {
			ELog.f(e.getMessage());
		} finally {
			// Releasing the entity frees the connection even when reading the body failed.
			if (resEntityGet != null) {
				try {
					resEntityGet.consumeContent();
				} catch (IOException e) {
					if (ESLog.on) Log.e("EasySmart", "" + e.getMessage());
				}
			}
		}
		return reply;
	}

	/**
	 * Returns the body bytes, or null when the request throws or there is no entity.
	 */
	public static byte[] getHttpBytes(String url) {
		byte[] reply = null;
		try {
			HttpClient httpClient = EMSClient.getHttpClient(false);
			HttpGet get = new HttpGet(url);
			HttpResponse responseGet = httpClient.execute(get);
			HttpEntity resEntityGet = responseGet.getEntity();
			if (resEntityGet != null) {
				reply = EntityUtils.toByteArray(resEntityGet);
				if (ESLog.on) ELog.f("myReply:" + reply);
			}
		} catch (Exception e) {
			if (ESLog.on) ELog.f(e.getMessage());
		}
		return reply;
	}

	/**
	 * Resumable download: an existing file counts as a partial download and is continued with a
	 * Range request. Example: 1000 local bytes, a 206 reply with content-length 500 gives an
	 * expected size of 1500; if the stream ends at 1400, the loop asks again from byte 1400.
	 * Returns true only when the final size equals the expected size.
	 */
	public static boolean downloadFile(String URL, String FILE) {

		long localFileSize = 0, remoteFileSize = 0;
		Header contentLengthHeader;
		InputStream in = null;
		RandomAccessFile out = null;

		try {
			File f = new File(FILE);
			if (f.exists())
				localFileSize = f.length();
			HttpClient client = EMSClient.getHttpClient(false);
			HttpGet get = new HttpGet(URL);
			while (true) {
				HttpResponse response;
				if (localFileSize > 0) {
					// The same HttpGet is reused, so each pass replaces the Range header with the
					// current offset.
					get.setHeader("Range", "bytes=" + localFileSize + "-");
					response = client.execute(get);
					// A server that ignores the Range and does not answer 206 makes the partial
					// file useless; it is deleted so the next call starts from zero.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
						if (f.exists())
							f.delete();
						if (ESLog.on) Log.e("EasySmart", "downloadFile returning false - HttpStatus.SC_PARTIAL_CONTENT");
						return false;
					}
				} else {
					response = client.execute(get);
					// A fresh download needs a plain 200.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						if (ESLog.on) Log.e("EasySmart",	"downloadFile returning false - HttpStatus.SC_OK");
						return false;
					}
				}
				// content-length will show remaining size
				// actual file size is the sum of localsize and
				// content-length
				contentLengthHeader = response.getFirstHeader("content-length");
				// Without a length there is no way to tell when the file is complete, so the
				// partial file is dropped.
				if (contentLengthHeader == null) {
					if (f.exists())
						f.delete();
					if (ESLog.on) Log.e("EasySmart",	"downloadFile returning false - no content-length header");
					return false;
				}
				remoteFileSize = localFileSize + Long.parseLong(contentLengthHeader.getValue());
				HttpEntity entity = response.getEntity();
				in = entity.getContent();
				// "rw" creates the file if needed; seeking to the current size appends after the
				// bytes already held.
				out = new RandomAccessFile(f, "rw");
				out.seek(localFileSize);
				byte[] b = new byte[4096];
				int nRead = 0;
				while ((nRead = in.read(b, 0, 4096)) > -1) {
					out.write(b, 0, nRead);
					localFileSize += nRead;
				}
				entity.consumeContent();
				// A short body starts another pass with a Range from the new size.
				if(localFileSize < remoteFileSize) {
					// file size is still less than expected, try to get more data
					continue;
				}
				// More bytes than expected also fails, but the file is kept.
				if (localFileSize != remoteFileSize) {
					if (ESLog.on)
						Log.e("EasySmart",
								"downloadFile - localFileSize("
										+ localFileSize
										+ ") != remoteFileSize("
										+ remoteFileSize + ")");
					return false;
				}
				return true;
			}
		} catch (Exception ee) {
			if (ESLog.on) Log.e("EasySmart", ee.getMessage());
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException ee) {
				if (ESLog.on) Log.e("EasySmart", ee.getMessage());
			}
		}
	}

	/**
	 * Returns at once; results arrive later through prefs writes, files, broadcasts and log
	 * entries. Nothing is fetched with no active network, while roaming, or on a mobile 1xRTT
	 * link.
	 */
	public void startSolicit() {

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo == null || networkInfo.isRoaming() ||
				(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE && networkInfo
						.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT)) {
			if (ESLog.on) Log.e("EasySmart",  "solicit cancelled because of roaming or 2G network");

			log("solicit cancelled because of roaming or 2G network");
			return;
		}

		// Starts each solicit with an empty policy set so files from an earlier run are not
		// applied again.
		policy.clear();

		Thread doems = new Thread(new Runnable() {
			@Override
			public void run() {
				EMSClientInfo emsinfo = new EMSClientInfo(context);
				EMSClient client = new EMSClient();
				if (ESLog.on)  Log.i("EasySmart", "the solicit url:  "+emsinfo.solicitUrl());
				log("solicit to url " + emsinfo.solicitUrl());
				String ret = client.solicit(emsinfo);
				EMSXMLHandler handler = new EMSXMLHandler();
				try {
					// A reply that fails to parse logs the error and ends the thread with nothing
					// applied.
					Xml.parse(ret, handler);
				} catch (SAXException pe) {
					if (ESLog.on) Log.e("EasySmart", "" + pe.getMessage());
					log("error parsing solicit: " + pe.getMessage());
					return;
				}
				// got xml, process it
				SharedPreferences settings = context.getSharedPreferences("prefs",
						Context.MODE_PRIVATE);
				// Each release is tested against every kind below by its upper-cased URL, so one
				// URL can match more than one block. The saved value is releaseId and version
				// concatenated, e.g. "12" and "3" give "123"; any difference, newer or older,
				// triggers a fetch.
				if (handler.mReleases != null) {
					for (EmsReleaseItem release : handler.mReleases) {
						log("file urld " + release.url + "; version " + release.version
								+ "; releaseId: " + release.releaseId);
						if (ESLog.on) Log.i("EasySmart","file urld: " + release.url
								+ "; version: " + release.version
								+ " releaseId: " + release.releaseId + " size: "
								+ release.size);
						String url = release.url.toUpperCase();
						if (url.contains("OPERATORLIST.XML")
								&& settings.getString("OPERATORLIST.XML", "0")
										.compareTo(
												release.releaseId + release.version) != 0) {
							if (ESLog.on) Log.i("EasySmart",	"operator xml release found");

							// The import runs on its own thread and gets the releaseId+version
							// string.
							Thread importThread = new Thread(new ImportOperatorList(
									context, release.url, release.releaseId + release.version,
									mWdb));
							importThread.start();
						}
						if (url.contains("EULA.TXT")
								&& settings.getString("EULA.TXT", "0")
										.compareTo(
												release.releaseId + release.version) != 0) {
							if (ESLog.on) Log.i("EasySmart",	"EULA found");

							String reply = getHttp(release.url);
							// an empty reply is a failed fetch: keep the old EULA and fetch it again
							if (reply.length() > 0) {
								FileOutputStream fos = null;
								try {
									fos = context.openFileOutput("EULA.TXT",
											Context.MODE_PRIVATE);
									fos.write(reply.getBytes());
									fos.close();
								} catch (Exception ee) {
									if (ESLog.on) Log.e("EasySmart",	"Failed to write hotspotmap. Not critical. Exception:"
												+ ee.getMessage());
								} finally {
									if (fos != null)
										try {
											fos.close();
										} catch (IOException e) {
											if (ESLog.on) Log.e("EasySmart",	""
														+ e.getMessage());
										}
									// This runs in finally, so the release is marked done and
									// announced even if writing the file threw.
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("EULA.TXT", release.releaseId
											+ release.version);
									editor.commit();

									Intent ii = new Intent(
											"com.obdara.cm.ACTION_NEW_EULA");
									context.sendBroadcast(ii);

									log("eula were downloaded");
								}
							}
						}
						// All KML releases share the one ".KML" key.
						if (url.contains(".KML")
								&& settings.getString(".KML", "0").compareTo(
										release.releaseId + release.version) != 0) {
							if (ESLog.on) Log.i("EasySmart",	"KML release found");

							String reply = getHttp(release.url);
							// The file is named after the last URL segment, e.g.
							// ".../maps/spots.kml" becomes "spots.kml" in private storage.
							String fname = release.url.substring(release.url
									.lastIndexOf("/") + 1);
							FileOutputStream fos = null;
							try {
								fos = context.openFileOutput(fname,
										Context.MODE_PRIVATE);
								fos.write(reply.getBytes());
								fos.close();
							} catch (Exception ee) {
								if (ESLog.on) Log.e("EasySmart",	"Failed to write hotspotmap. Not critical. Exception:"
											+ ee.getMessage());
							} finally {
								if (fos != null)
									try {
										fos.close();
									} catch (IOException e) {
										if (ESLog.on) Log.e("EasySmart",	""
													+ e.getMessage());
									}
								// Validate KML
								validateAndSave(settings, release.releaseId
										+ release.version, ".KML", reply);

								log("kml hotspots were downloaded");
							}
						}
						if (url.contains("CONFIG.XML")
								&& settings.getString("CONFIG.XML", "0")
										.compareTo(
												release.releaseId + release.version) != 0) {
							if (ESLog.on) Log.i("EasySmart",  "config xml release found");

							String reply = getHttp(release.url);
							if (ESLog.on) Log.i("EasySmart",  "config xml release found " + reply);

							byte[] output = reply.getBytes();
							// Validate config xml before it is written and applied
							if (output.length > 0 && EmsValidation.validateXml(reply)) {
								try {
									FileOutputStream fos = context.openFileOutput("config.xml",
											Context.MODE_PRIVATE);
									fos.write(output);
									fos.close();
									log("config.xml was downloaded");
									// The parser is reloaded before the service is told, so the
									// service reads the new values.
									ConfigXmlParser.reloadConfigXmlParser(context);
									Intent updateservice = new Intent(context, UpdaterService.class);
									updateservice.setAction("com.obdara.cm.ACTION_RELOAD_CONFIG");
									context.startService(updateservice);
									validateAndSave(settings, release.releaseId
											+ release.version, "CONFIG.XML", reply);
									log("config.xml was reloaded");

								} catch (IOException e1) {
									if (ESLog.on) Log.e("EasySmart",	""
												+ e1.getMessage());
								}
							}
						}
						if (ESLog.on) Log.i("EasySmart",  "Cmp: " + url + " contains " + "bts.db");
						// Beginning of bts tmp files check
						final String bts = "bts.db".toUpperCase();
						ConfigXmlParser confParse = ConfigXmlParser.getConfigXmlParser(context);
						// Per-group temp path, e.g. ems_group 7 gives DB_PATH + "bts_7.tmp"; it is
						// built for every release, not just bts ones.
						String bts_temp = BtsDbHelper.DB_PATH + "bts_" + confParse.itemInt("ems_group") + ".tmp";
						// End of bts tmp files check
						if (url.contains(bts)
								&& settings.getString(bts, "0").compareTo(
										release.releaseId + release.version) != 0) {
							if (ESLog.on)  Log.i("EasySmart",	"bts release found");

							// Beginning of bts tmp files check
							File tempFile = new File(bts_temp);

							// Delete other bts tmp files from the bts db directory
							File dbDir = new File(BtsDbHelper.DB_PATH);
							// Temp files from other groups are removed; only the current group's
							// one may be resumed.
							File[] tmpFilesList = dbDir.listFiles(new FilenameFilter() {
								public boolean accept(File dir, String name) {
							        return name.endsWith(".tmp");
							    }
							});
							if(tmpFilesList.length > 0){
								for (File f : tmpFilesList)
								{
									if(f.getName().compareTo(tempFile.getName()) != 0)
									{
										if (ESLog.on)  Log.i("EasySmart",	"Deleting bts tmp file..." + f.getName());
										f.delete();
									}
								}
							}
							// End of bts tmp files check

							// Check if previous version of tmp file exist and delete
							if(settings.getString(bts_temp, "0").compareTo(release.releaseId + release.version) != 0 && tempFile.exists()){
								tempFile.delete();
							}

							if (ESLog.on)  Log.i("EasySmart",	"downloadFile to " + bts_temp);

							// The old database is deleted before the rename; if either step fails
							// nothing is saved, so the next solicit retries.
							if (downloadFile(release.url, bts_temp)) {
								File oldFile = new File(BtsDbHelper.DB_FILE);
								boolean oldRemoved = true;
								if (oldFile.exists()) {
									oldRemoved = oldFile.delete();
								}
								if (oldRemoved && tempFile.renameTo(oldFile)) {
									if (ESLog.on)  Log.i("EasySmart",	"File bts.db received and written.");

									SharedPreferences.Editor ed = settings.edit();
									ed.putString(bts, release.releaseId
											+ release.version);
									// Beginning of bts tmp files check
									ed.remove(bts_temp);
									// End of bts tmp files check
									ed.commit();

									log("bts.db was downloaded and applied");
								} else {
									if (ESLog.on)  Log.e("EasySmart", "Failed to replace old bts.db file.");
								}
							} else {
								// Beginning of bts tmp files check
								// Check if there is tmp file that can be used
								if (tempFile.exists()) {
									SharedPreferences.Editor ed = settings.edit();
									ed.putString(bts_temp, release.releaseId + release.version);
									ed.commit();
									log("bts.db tempfile was used");
								}
								// End of bts tmp files check
							}
						}
						// Gated by version, not by prefs. The version is taken from the original
						// URL between the last '-' and the last '.', e.g. "app-2.10.1.apk" gives
						// "2.10.1", which beats an installed "2.9" because 10 > 9.
						if (url.endsWith(".APK")) {
							String newVersion = release.url.substring(release.url
									.lastIndexOf('-') + 1, release.url
									.lastIndexOf('.'));
							if (compareVersions(versionName, newVersion) < 0) {
								byte[] reply = getHttpBytes(release.url);
								if (reply != null) {
									// in the app's own files folder, where no other app can replace it
									String downloadfilename = context.getFilesDir() + "/"
											+ release.url.substring(release.url
													.lastIndexOf("/") + 1);
									try {
										FileOutputStream fos = new FileOutputStream(
												downloadfilename, false);
										fos.write(reply);
										fos.close();
										// the installer, another app, reads it from here
										new File(downloadfilename).setReadable(true, false);

										log("apk was downloaded");

										File downloadFile = new File(
												downloadfilename);
										// if size <100 then this is
										// zero-sized package, start
										// uninstall
										if (downloadFile.length() < 100) {
											if (ESLog.on) Log.i("EasySmart",
													"uninstall apk apk length="
															+ downloadFile
																	.length());
											Intent installdialog = new Intent(
													context,
													InstallDialogActivity.class);
											installdialog.putExtra(
													InstallDialogActivity.FILENAME,
													downloadfilename);
											installdialog.putExtra(
													InstallDialogActivity.ACTIONTYPE,
													InstallDialogActivity.UNINSTALL);
											installdialog
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(installdialog);

											log("unisntall activity was started");
										} else {
											// The APK path is saved in a private file before the
											// install dialog opens.
											byte[] output = downloadfilename
													.getBytes();
											FileOutputStream fos_install = context
													.openFileOutput(
															"EasySmart_install.txt",
															Context.MODE_PRIVATE);
											fos_install.write(output);
											fos_install.close();

											Intent installdialog = new Intent(
													context,
													InstallDialogActivity.class);
											installdialog.putExtra(
													InstallDialogActivity.FILENAME,
													downloadfilename);
											installdialog.putExtra(
													InstallDialogActivity.ACTIONTYPE,
													InstallDialogActivity.INSTALL);
											// Needed to start an activity from a context that is
											// not an activity.
											installdialog
													.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											context.startActivity(installdialog);

											log("install activity was started");
										}
									} catch (IOException e) {
										if (ESLog.on) Log.e("EasySmart", "" + e.getMessage());
									}
								}
							}
						}
						// Policy, certificate and key files share the "POLICY.XML" key, so they
						// are fetched as a group or not at all; here they are only collected.
						if ((url.contains("POLICY") && url.endsWith(".XML"))
								|| url.endsWith(".PEM")
								|| url.endsWith(".CRT")) {
							if (settings.getString("POLICY.XML", "0")
									.compareTo(release.releaseId + release.version) != 0) {
								byte[] reply = getHttpBytes(release.url);
								policy.put(url, reply);
								if (ESLog.on) Log.i("EasySmart", 	"EMS IpSec config file url : "
										+ url);
								if (url.contains("POLICY.XML")) {
									policyxmlversion = release.releaseId
											+ release.version;
								}
								log("policy file was downloaded");
							}
						}
						// es-apps / easysmart updates from ems distributed
						// zip archive processing
						if (url.contains("ES-APPS.ZIP")
								&& settings.getString("ES-APPS.ZIP", "0")
										.compareTo(release.releaseId + release.version) != 0) {
							// Downloaded to a fixed path in the files directory; prefs and the
							// broadcast change only when both the download and the extraction
							// succeed, otherwise the partial archive stays for the next solicit to
							// resume.
							final String fileName = PATH + "ES-APPS.ZIP";
							if (ESLog.on)  Log.i("EasySmart",	"EMS apps file : "
									+ fileName);
							if (downloadFile(release.url, fileName)
									&& unzipArchive(new File(fileName),
											ES_APPS_DIR)) {

								SharedPreferences.Editor ed = settings.edit();
								ed.putString("ES-APPS.ZIP", release.releaseId
										+ release.version);
								ed.commit();

								Intent ii = new Intent(
										"com.obdara.cm.ACTION_ES_APPS_UPDATE");
								context.sendBroadcast(ii);

								// a later release must not resume from this archive
								new File(fileName).delete();

								log("es-apps zipfile was downloaded and applied");
							}
						}
						// Recorded even when the policy block above skipped the fetch; it reaches
						// prefs only if some policy file was collected.
						if (url.contains("POLICY.XML")) {
							policyxmlversion = release.releaseId + release.version;
						}
					}
				}
				// policy file exist in solicit
				if (policy.size() > 0) {
					if(EmsValidation.validatePolicy(policy)) {
						copyPolicyFiles(policy);
						SharedPreferences.Editor ed = settings.edit();
						ed.putString("POLICY.XML", policyxmlversion);
						ed.commit();
						
						log("policy files were applied");
					} else {
						if (ESLog.on) Log.e("EasySmart", 	"IpSec policy files failed validation. Skipping.");
					}
				}
			}
		});
		doems.start();
	}

	/*
	 * Copy ems policy files to local storage i.e. POLICY.XML, XXXXX.crt, XXXXX.pem
	 * The files are stored under lower-cased names.
     */
	public static void copyPolicyFiles(Map<String, byte[]> policy) {
		if (ESLog.on) Log.i("EasySmart", "Applying IpSec policy files");
		File f = new File("/data/data/com.obdara.android.cm/files/esa-config");
		if (!f.exists()) {
			if (ESLog.on) Log.i("EasySmart", "Creating IpSec policy folder [esa-config]");
			if(!f.mkdir())
				Log.e("EasySmart", "fail to create esa-config dir");
		}

		for (Map.Entry<String, byte[]> entry : policy.entrySet()) {
			String fname = entry.getKey().substring((entry.getKey().lastIndexOf('/') >= 0) ? entry.getKey().lastIndexOf('/') + 1 : 0);
			if (ESLog.on) Log.i("EasySmart", "Processing file " + fname);

			FileOutputStream fos = null;
			try {
				// store the file under its lower-cased name
				fos = new FileOutputStream(new File("/data/data/com.obdara.android.cm/files/esa-config/" + fname.toLowerCase()));
				fos.write(entry.getValue(), 0, entry.getValue().length);
			} catch (IOException e) {
				Log.e("EasySmart", "Fail write to file: " + e.getMessage());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						Log.e("EasySmart", "Fail to close file: " + e.getMessage());
					}
				}
			}
		}
		if (ESLog.on) Log.i("EasySmart", "IpSec policy apply complete");
	}

	/**
	 * Returns false on any exception, including an entry rejected by unzipEntry; entries extracted
	 * before the failure stay on disk.
	 */
	public static boolean unzipArchive(File archive, String outputDir) {
		boolean ok = true;
		try {
			ZipFile zipfile = new ZipFile(archive);

			File zipDir = new File(outputDir);
			// File.delete removes a directory only when it is empty, so files left by an earlier
			// extraction are overwritten entry by entry.
			zipDir.delete();

			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e
					.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				unzipEntry(zipfile, entry, outputDir);
			}
		} catch (Exception e) {
			Log.e("EasySmart", "Error while extracting file " + archive
					+ ": " + e.getMessage());
			ok = false;
		}
		return ok;
	}

	private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {
		// Comparing canonical paths catches names such as "../x"; the added separator stops a
		// sibling like "apps2/x" passing because it shares the "apps" prefix.
		File outputFile = new File(outputDir, entry.getName());
		// reject entries that would end up outside the output directory
		if (!outputFile.getCanonicalPath().startsWith(
				new File(outputDir).getCanonicalPath() + File.separator)) {
			throw new IOException("Zip entry outside of output directory: " + entry.getName());
		}

		if (entry.isDirectory()) {

			File dir = new File(outputDir, entry.getName());
			// mkdir creates only the last level; deeper parents depend on their own directory
			// entries coming earlier in the archive.
			dir.mkdir();
			return;
		}

		if (!outputFile.getParentFile().exists()) {
			outputFile.getParentFile().mkdir();
		}

		InputStream inputStream = zipfile.getInputStream(entry);
		OutputStream outputStream = new FileOutputStream(outputFile);
		try {
			byte[] buf = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buf)) >= 0) {
				outputStream.write(buf, 0, bytesRead);
			}
		} finally {
			// Both streams close in finally, even when a read or write fails.
			outputStream.close();
			inputStream.close();
		}
	}
	
	/*
	 * Compares two dotted versions part by part, numeric parts as numbers.
	 */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// A missing part counts as "0", so "1.2" equals "1.2.0". Parts of 1 to 18 digits fit
			// in a long and compare as numbers ("10" > "9"); any other part compares as text.
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}")
					? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0)
				return c;
		}
		return 0;
	}

	/**
	 * Saves the version only when the text validates; otherwise prefs stay unchanged and the
	 * release is fetched again on the next solicit.
	 */
	private void validateAndSave(SharedPreferences prefs, String version, String key, String xml){
		if(EmsValidation.validateXml(xml)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, version);
			editor.commit();
		}
	}
}
