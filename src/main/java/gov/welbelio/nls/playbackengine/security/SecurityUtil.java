/*
 * Encrypts strings with a password-derived AES key, and uses that to keep a random AES content key
 * in an app-private file. encrypt and decrypt each derive a 256-bit key by PBKDF2 from a fixed
 * passphrase and a per-message salt, and exchange a salt]iv]ciphertext string of Base64 parts.
 * getContentsSecurityKeySpec(Context) reads and decrypts the key file, or on any failure generates
 * a new 128-bit key and writes it encrypted. It then caches the key in a static field that the
 * no-argument getter returns.
 */
package gov.welbelio.nls.playbackengine.security;

import android.content.Context;
import android.util.Base64;

import de.schlichtherle.util.ObfuscatedString;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {
	
	private static String RSA_PRIVATE_KEY_NAME = "RSAPrivateKeyName";
	private static String CONTENTS_KEY_FILE = "nls-dtb-c.sec";
	
	/**
	 * Cached content key; it stays null until getContentsSecurityKeySpec(Context) has run in this
	 * process.
	 */
	public static SecretKeySpec contentsSecurityKeySpec = null;
	
	/**
	 * Overwrites the file in app-private storage. Write errors are dropped, so a failed save shows
	 * up only when the next read fails and a new key is made.
	 */
	private static void writeToFile(String data, Context context, String fileName) {
		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data.getBytes());
			fos.flush();
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Turns each byte into one char, which keeps the ASCII Base64 and ']' text that writeToFile
	 * stores. A missing or unreadable file becomes a RuntimeException, which the key lookup
	 * catches.
	 */
	private static String readFromFile(Context context, String fileName) {
		FileInputStream fis = null;
		StringBuffer sb = new StringBuffer();
		try {
			fis = context.openFileInput(fileName);
			int n;
			while ((n = fis.read()) != -1) {
			    sb.append((char) n);
			}
		} catch (Exception e) {
			throw new RuntimeException("unable to read the file.");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
		}
		return sb.toString();
	}

	/**
	 * Rebuilds the fixed passphrase from the constant longs. encrypt and decrypt must get the same
	 * value, or every stored key file stops decrypting.
	 */
	private static String getSecretCode() {
		String secCode = new ObfuscatedString(new long[]{
				-6213567293502991811L, 7005447871024909765L, -7983659587558299658L
				}).toString();
		return secCode;
	}
	
	/**
	 * Draws a fresh salt and IV on each call, so the same input gives different output each time.
	 * Any exception is swallowed and an empty string is returned.
	 */
	public static String encrypt(String dataToEncrypt) {
		StringBuffer resultStr = new StringBuffer();
		try {
			SecureRandom random = new SecureRandom();
			
			byte[] salt = new byte[8];
			random.nextBytes(salt);
			
			// 1000 PBKDF2 iterations with a 256-bit length give a 32-byte key, so AES runs with a
			// 256-bit key.
			PBEKeySpec pbeKeySpec = new PBEKeySpec(getSecretCode().toCharArray(),
					salt, 1000, 256);
			SecretKeyFactory factory = 
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = factory
			.generateSecret(pbeKeySpec).getEncoded();
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			// block size is 16.
		    byte[] ivBytes = new byte[cipher.getBlockSize()];
			random.nextBytes(ivBytes);

			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, 
	                new IvParameterSpec(ivBytes));
			byte[] encryptedBytes = 
				cipher.doFinal(dataToEncrypt.getBytes("UTF-8"));
			String encrypted = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
			String iv = Base64.encodeToString(ivBytes, Base64.DEFAULT);
			
			// The output is salt]iv]ciphertext. ']' is outside the Base64 alphabet, so decrypt's
			// split finds exactly these three parts. Example: 8 salt bytes give 12 Base64 chars,
			// 16 IV bytes give 24, and a 25-byte input pads to 32 ciphertext bytes.
			resultStr.append(Base64.encodeToString(salt, Base64.DEFAULT)).append("]");
			resultStr.append(iv).append("]");
			resultStr.append(encrypted);
		} catch (Exception e) {}
		return resultStr.toString();
	}
	
	/**
	 * Reverses encrypt: the stored salt re-derives the same key and the stored IV starts CBC.
	 * Malformed input, a different passphrase or bad padding yields null rather than an exception.
	 */
	public static String decrypt(String dataToDecrypt) {
		String resultStr = null;
		try {
			String[] splitStr = dataToDecrypt.split("]");
			
			byte[] salt = Base64.decode(splitStr[0], Base64.DEFAULT);
			byte[] ivBytes = Base64.decode(splitStr[1], Base64.DEFAULT);
			byte[] encryptedBytes = Base64.decode(splitStr[2], Base64.DEFAULT);
			
			PBEKeySpec pbeKeySpec = new PBEKeySpec(getSecretCode().toCharArray(),
					salt, 1000, 256);
			SecretKeyFactory factory = 
				SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = factory
					.generateSecret(pbeKeySpec).getEncoded();
			SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");
			
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, 
			        new IvParameterSpec(ivBytes));
			byte[] decryptedBytes = 
				cipher.doFinal(encryptedBytes);
			resultStr = new String(decryptedBytes, "UTF-8");
		} catch (Exception e) {}
		return resultStr;
	}
	
	private static SecretKey createContentsSecurityKey(Context context) {
		KeyGenerator keyGen = null;
		try {
			keyGen = KeyGenerator.getInstance("AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Makes a 128-bit content key. Its Base64 form, 24 chars plus the newline that
		// Base64.DEFAULT adds, is the 25-byte text that gets encrypted and stored.
		keyGen.init(128);
		SecretKey secretKey = keyGen.generateKey();
		
		String keyStr = Base64.encodeToString(secretKey.getEncoded(), 
				Base64.DEFAULT);
		String encryptedKeyStr = SecurityUtil.encrypt(keyStr);
		writeToFile(encryptedKeyStr, context, CONTENTS_KEY_FILE);
		
		return secretKey;
	}
	
	public static SecretKeySpec getContentsSecurityKeySpec(Context context) {
		try {
			// Any failure in this block, from a missing file to a failed decrypt or decode, drops
			// to the create path below, which replaces the stored key file.
			String encryptedKeyStr = readFromFile(context,CONTENTS_KEY_FILE);
			if (encryptedKeyStr != null) {
				String keyStr = SecurityUtil.decrypt(encryptedKeyStr);
				byte[] keyEncoded = Base64.decode(keyStr, Base64.DEFAULT);
				contentsSecurityKeySpec = new SecretKeySpec(
						keyEncoded, "AES");
				return contentsSecurityKeySpec;
			}
		} catch (Exception e)  {
		}
		// No usable key file yet: create and store a new key, then use it directly
		SecretKey secretKey = createContentsSecurityKey(context);
		contentsSecurityKeySpec = new SecretKeySpec(secretKey.getEncoded(), "AES");
		return contentsSecurityKeySpec;
	}
	
	/**
	 * Returns the cached key without any I/O. The Context overload must have run first, or the
	 * result is null.
	 */
	public static SecretKeySpec getContentsSecurityKeySpec() {
		return contentsSecurityKeySpec;
	}
	
}
