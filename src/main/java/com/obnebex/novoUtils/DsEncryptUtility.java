/*
 * Static byte-array helpers: AES in CBC mode with PKCS5 padding for encryption and decryption,
 * plus a repeating-key XOR. The AES methods return null on any failure, such as a key that is not
 * 16, 24 or 32 bytes or an IV that is not 16 bytes, so callers must check for null.
 */
package com.obnebex.novoUtils;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * 1) XOR, 2) AES/CBC/PKCS5Padding
 */
public class DsEncryptUtility {

	public static byte[] decryptAES(byte[] iv, byte[] key, byte[] cipherText) {
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] plainText = cipher.doFinal(cipherText);
			return plainText;
		} catch (Exception e) {
		}
		return null;
	}

	@SuppressLint("TrulyRandom")
	public static byte[] encryptAES(byte[] iv, byte[] key, byte[] plainText) {
		try {
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			byte[] cipherText = cipher.doFinal(plainText);
			return cipherText;

		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Pairs input byte i with key byte i mod key length; input {1,2,3} with key {1,2} gives
	 * {0,0,2}. Applying it twice with the same key returns the input. An empty key throws, and an
	 * empty input gives an empty array.
	 */
	public static byte[] XOR(byte[] input, byte[] key) {

		byte[] output = new byte[input.length];
		final byte[] securityKey = key;

		if (securityKey.length == 0) {
			throw new IllegalArgumentException("empty security key");
		}

		int sPos = 0;

		for (int iPos = 0; iPos < input.length; iPos++) {

			output[iPos] = (byte) (input[iPos] ^ securityKey[sPos]);

			sPos++;

			if (sPos >= securityKey.length) {
				sPos = 0;
			}
		}
		return output;
	}
}
