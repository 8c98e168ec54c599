/*
 * Keeps WISPr user names and encrypted passwords in app-private files, with one file per SSID, one
 * operator file and one temporary operator file. Each store encrypts the password with WisprCrypto
 * and writes "username\nciphertext" as UTF-8. Each read loads the file, splits it at the first
 * newline and decrypts the password. A per-SSID file name is FILENAME followed by the SSID with
 * '/' escaped, so an empty SSID maps to the same name as the operator file. Every exception is
 * logged when ESLog.on is set and then swallowed. A failed read returns null, and a failed store
 * writes nothing or leaves a partial file.
 */
package com.obdara.android.cm.wispr.credentials;

import android.content.Context;
import android.util.Log;

import com.obdara.android.cm.ESLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Storage class for WISPr credentials.
 * 
 * Stores the WISPr username and password to file encrypted.
 * Encryption key is defined in WisprCrypto and same for all devices.
 * 
 */

public class WisprCredentialsStorage {
	
	// Storage file name
	private final static String FILENAME = "wisprcredentials";
	// Temp storage filename
	private final static String TEMP_OPERATOR_CREDENTIALS_FILE = "wisprtempcredentials";
	private final static String TAG = "EasySmart";
	
	/**
	 * Read Credentials for user selected hotspot from storage.
	 * @return username and password
	 */
	public static UsernamePasswordCredentials Credentials(Context cntx, String ssid) {	
		
		// File names given to Context file methods may not contain '/', so it is escaped: SSID
		// "a/b" becomes "wisprcredentialsa%2Fb". StoreCredentials and RemoveCredentials build the
		// same name, so the three must stay in step.
		String path = FILENAME + ssid.replace("/", "%2F");
		// Null when the file is missing or its contents cannot be decrypted into both a user name
		// and a password.
		UsernamePasswordCredentials ret = ReadFile (cntx, path);
		return ret;	
	}

	/**
	 * Store credentials information for Operator hotspot.
	 * @param cntx - context.
	 * @param credentials - username/password. 
	 */	
	public static void StoreOperatorCredentials(Context cntx, UsernamePasswordCredentials credentials) {	
		
		// The operator file uses the bare FILENAME with no SSID suffix.
		Store (cntx, FILENAME, credentials);
	}
	
	/**
	 * Store username and encrypted password to a file.
	 * @param cntx - context.
	 * @param filename - name of the storage file. 
	 * @param credentials - username/password. 
	 */
	private static void Store(Context cntx, String filename, UsernamePasswordCredentials credentials) {	
		
		// Initialize crypto
		WisprCrypto wCrypto = null;
	
		// If the cipher cannot be set up, wCrypto stays null, CryptedPassword stays null, and the
		// method returns before any file is opened.
		try {
			wCrypto = new WisprCrypto();
		} catch (InvalidKeyException e) {
			if(ESLog.on) {
				Log.i(TAG, "InvalidKeyException");
			}
		} catch (UnsupportedEncodingException e) {
			if(ESLog.on) {
				Log.i(TAG, "UnsupportedEncodingException");
			}
		} catch (NoSuchAlgorithmException e) {
			if(ESLog.on) {
				Log.i(TAG, "NoSuchAlgorithmException");
			}
		} catch (InvalidKeySpecException e) {
			if(ESLog.on) {
				Log.i(TAG, "InvalidKeySpecException");
			}
		}
		
		String CryptedPassword = null;
		if ( wCrypto != null ) {
			try {
				CryptedPassword = wCrypto.EncryptString(credentials.getPassword());
			} catch (InvalidKeyException e) {
				if(ESLog.on) {
					Log.i(TAG, "InvalidKeyException");
				}
			} catch (UnsupportedEncodingException e) {
				if(ESLog.on) {
					Log.i(TAG, "UnsupportedEncodingException");
				}
			} catch (IllegalBlockSizeException e) {
				if(ESLog.on) {
					Log.i(TAG, "IllegalBlockSizeException");
				}
			} catch (BadPaddingException e) {
				if(ESLog.on) {
					Log.i(TAG, "BadPaddingException");
				}
			} catch (NoSuchAlgorithmException e) {
				if(ESLog.on) {
					Log.i(TAG, "NoSuchAlgorithmException");
				}
			} catch (NoSuchPaddingException e) {
				if(ESLog.on) {
					Log.i(TAG, "NoSuchPaddingException");
				}
			}
		}
		
		// The file is opened only after encryption succeeds, so a failed encryption leaves any
		// earlier file for this name untouched.
		if (CryptedPassword != null) {
		
			FileOutputStream fos = null;
			try {
				// MODE_PRIVATE without MODE_APPEND replaces the file's previous contents.
				fos = cntx.openFileOutput(filename, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				if(ESLog.on) {
					Log.i(TAG, "FileNotFoundException");
				}
			}
			
			if ( fos != null ) {
				// ReadFile splits at the first newline, so the user name must not contain '\n'.
				// The Base64 ciphertext follows that newline.
				String sToStore = credentials.getUserName() + "\n" + CryptedPassword;	
				byte[] bToStore = null;
				try {
					bToStore = sToStore.getBytes("UTF8");
				} catch (UnsupportedEncodingException e) {
					if(ESLog.on) {
						Log.i(TAG, "UnsupportedEncodingException");
					}
				}
				if ( bToStore != null) {
					try {
						fos.write(bToStore);
					} catch (IOException e) {
						if(ESLog.on) {
							Log.i(TAG, "write IOException");
						}
					}
					try {
						fos.close();
					} catch (IOException e) {
						if(ESLog.on) {
							Log.i(TAG, "close IOException");
						}
					}
					if(ESLog.on) {
						Log.i(TAG, "WISPr credentials stored " + filename);
					}
				}
			}
		}
	}
	
	
	public static void StoreCredentials(Context cntx, String ssid, UsernamePasswordCredentials credentials) {
		
		// Same naming rule as Credentials, so data stored here is read back there for the same
		// SSID.
		String path = FILENAME + ssid.replace("/", "%2F");
		Store (cntx, path, credentials);
	}
	
	public static void RemoveCredentials(Context cntx, String ssid) {
		
		String path = FILENAME + ssid.replace("/", "%2F");
		// deleteFile returns false when there is no such file; that case is only logged.
		Boolean ret = cntx.deleteFile(path);
		if(ret == false) {
			if(ESLog.on) {
				Log.i(TAG, "WISPr credential removal failed:" + ssid);
			}
		}
	}
	
	/**
	 * Read stored operator credentials.
	 * @return username and password
	 */
	public static UsernamePasswordCredentials OperatorCredentials(Context cntx) {	
		
		// Reads the file written by StoreOperatorCredentials.
		String path = FILENAME;
		UsernamePasswordCredentials ret = ReadFile (cntx, path);
		return ret;	
	}
	
	/**
	 * Read stored temp operator credentials.
	 * @return username and password
	 */
	public static UsernamePasswordCredentials OperatorTempCredentials(Context cntx) {	
		
		// Reads the file written by StoreTempOperatorCredentials and removed by
		// ClearOperatorTempCredentials.
		String path = TEMP_OPERATOR_CREDENTIALS_FILE;
		UsernamePasswordCredentials ret = ReadFile (cntx, path);
		return ret;	
	}
	
	/**
	 * Read username and password from storage.
	 * @param cntx - context.
	 * @param filename - name of the storage file. 
	 * @return username and password
	 */
	private static UsernamePasswordCredentials ReadFile(Context cntx, String filename) {
		
		UsernamePasswordCredentials ret = null;
		
		FileInputStream fis = null;
		try {
			// A missing file returns null straight away, before any decoding.
			fis = cntx.openFileInput(filename);
		} catch (FileNotFoundException e) {
			if(ESLog.on) {
				Log.i(TAG, "FileNotFoundException");
			}
			return ret;
		}
		
		// A single read call fills at most 512 bytes, and the whole buffer is then decoded as
		// UTF-8.
		byte[] temp = new byte[512];
		try {
			if ( fis != null ) {
				fis.read(temp);
			}
		} catch (IOException e) {
			if(ESLog.on) {
				Log.i(TAG, "IOException");
			}	
		} finally {
			try {
				// Closed in finally so the stream is released even when the read fails.
				fis.close();
			} catch (IOException e) {
			}
		}
		String sStored = null;
		try {
			sStored = new String(temp, "UTF8");
		} catch (UnsupportedEncodingException e) {
			if(ESLog.on) {
				Log.i(TAG, "UnsupportedEncodingException");
			}	
		}
		
		String userName = null;
		String CryptedPassword = null;
		if (sStored != null) {
			// Parse username and password from file
			int i = sStored.indexOf("\n");
			// With no newline in the data, userName and CryptedPassword both stay null.
			if (i >=0) {
				userName = sStored.substring(0, i);
				CryptedPassword = sStored.substring(i);
			}
			if(ESLog.on) {
				Log.i(TAG, "WISPr credentials read");
			}
			
			// Initialize crypto
			WisprCrypto wCrypto = null;
			try {
				wCrypto = new WisprCrypto();
			} catch (InvalidKeyException e) {
				if(ESLog.on) {
					Log.i(TAG, "InvalidKeyException");
				}
			} catch (UnsupportedEncodingException e) {
				if(ESLog.on) {
					Log.i(TAG, "UnsupportedEncodingException");
				}
			} catch (NoSuchAlgorithmException e) {
				if(ESLog.on) {
					Log.i(TAG, "NoSuchAlgorithmException");
				}
			} catch (InvalidKeySpecException e) {
				if(ESLog.on) {
					Log.i(TAG, "InvalidKeySpecException");
				}
			}
			
			String Clearpassword = null;
			if ( wCrypto != null ) {
				try {
					Clearpassword = wCrypto.DecryptString(CryptedPassword);
				} catch (InvalidKeyException e) {
					if(ESLog.on) {
						Log.i(TAG, "InvalidKeyException");
					}
				} catch (UnsupportedEncodingException e) {
					if(ESLog.on) {
						Log.i(TAG, "UnsupportedEncodingException");
					}
				} catch (NoSuchAlgorithmException e) {
					if(ESLog.on) {
						Log.i(TAG, "NoSuchAlgorithmException");
					}
				} catch (NoSuchPaddingException e) {
					if(ESLog.on) {
						Log.i(TAG, "NoSuchPaddingException");
					}
				} catch (IllegalBlockSizeException e) {
					if(ESLog.on) {
						Log.i(TAG, "IllegalBlockSizeException");
					}
				} catch (BadPaddingException e) {
					if(ESLog.on) {
						Log.i(TAG, "BadPaddingException");
					}	
				}
			}
			
			// Credentials are built only when both parts were recovered; otherwise the method
			// returns null.
			if(userName != null && Clearpassword != null)
			{	
				ret = new UsernamePasswordCredentials(userName, Clearpassword);			
			}
		}
	
		return ret;
	}

	/**
	 * Stores temporary Operator credentials.
	 * @param applicationContext
	 * @param credentials 
	 */
	public static void StoreTempOperatorCredentials(Context applicationContext, UsernamePasswordCredentials credentials) {
		
		// Overwrites the temporary operator file, which OperatorTempCredentials reads.
		Store (applicationContext, TEMP_OPERATOR_CREDENTIALS_FILE, credentials);
	}

	/**
	 * Remove temporary Operator credentials
	 * @param applicationContext
	 */
	public static void ClearOperatorTempCredentials(Context applicationContext) {
		
		applicationContext.deleteFile(TEMP_OPERATOR_CREDENTIALS_FILE);
	}
}
