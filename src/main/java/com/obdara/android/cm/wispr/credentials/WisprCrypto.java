/*
 * Encrypts and decrypts short strings with DES, using one SecretKey built once in the constructor
 * from a fixed byte string. EncryptString turns UTF-8 text into Base64-encoded ciphertext, and
 * DecryptString reverses those steps. Each call makes a fresh Cipher, so the only state calls
 * share is the key. WisprCredentialsStorage creates a new instance for every store and every read.
 */
package com.obdara.android.cm.wispr.credentials;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Credentials store encryption class.
 * 
 * Encryption key is defined in this class.
 * 
 */

public class WisprCrypto {

	private SecretKeyFactory mKeyFactory = null;
	private DESKeySpec mKeySpec = null;
	private SecretKey mKey = null;
	
	public WisprCrypto()
		throws
			InvalidKeyException,
			UnsupportedEncodingException,
			NoSuchAlgorithmException,
			InvalidKeySpecException {
		
		// DESKeySpec uses the first 8 bytes of the array and throws InvalidKeyException if there
		// are fewer.
		mKeySpec = new DESKeySpec("wisprkey".getBytes("UTF8"));
		mKeyFactory = SecretKeyFactory.getInstance("DES");
		mKey = mKeyFactory.generateSecret(mKeySpec);
	}
	
	/*
	 * 
	 * Encrypt string.
	 * 
	 * @param String input.
	 * @return Base64 encoded output.
	 * 
	 */
	
	public String EncryptString(String input)
		throws
			UnsupportedEncodingException,
			InvalidKeyException,
			IllegalBlockSizeException,
			BadPaddingException,
			NoSuchAlgorithmException,
			NoSuchPaddingException {

		byte[] clearText = input.getBytes("UTF8");
		// With a bare "DES" transformation, the provider's default mode and padding apply, so
		// decryption must use the same provider defaults.
		Cipher codec = Cipher.getInstance("DES");
		codec.init(Cipher.ENCRYPT_MODE, mKey);
		// Base64.DEFAULT wraps long output and ends it with a newline, so the returned string
		// carries a trailing line break.
		byte[] Encoded = Base64.encode( codec.doFinal(clearText), Base64.DEFAULT);
		String ret = new String(Encoded, "UTF8");
		return ret;
	}

	/*
	 * 
	 * Decrypt Base64 encoded string.
	 * 
	 * @param String Base64 encoded string.
	 * @return Clear text.
	 * 
	 */

	public String DecryptString(String input)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException {

		// Input must be Base64 ciphertext made with this same key; a wrong key or damaged data can
		// surface from doFinal as BadPaddingException or IllegalBlockSizeException.
		byte[] encoded = Base64.decode(input.getBytes("UTF8"), Base64.DEFAULT);
		Cipher codec = Cipher.getInstance("DES");
		codec.init(Cipher.DECRYPT_MODE, mKey);
		byte[] clearText = codec.doFinal(encoded);
		String ret = new String(clearText, "UTF8");
		return ret;
	}
}
