package com.welredor.qp.util;

import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the stored password: AES/CBC with the app's key and a random IV that
 * leads the Base64 text.
 */
public class Crypt {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final byte[] KEY = { 0x68, 0x16, 0x72, 0x1B, 0x6b, 0x78, 0x22, 0x1B, 0x29, 0x2E, 0x2f, 0x6d, 0x72, 0x54, 0x4E, 0x31 };
	private static final int IV_LENGTH = 16;

	public static String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh IV on every call, so the same password gives different text each time.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
			// Layout: the 16-byte IV, then the ciphertext. decrypt splits the input at IV_LENGTH.
			byte[] out = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			// Failures come out as an unchecked exception; unlike decrypt, there is no empty
			// fallback.
			throw new IllegalStateException("AES unavailable", e);
		}
	}

	/**
	 * Text that does not decrypt gives "", so the user simply has to log in again.
	 */
	public static String decrypt(String encoded) {
		try {
			byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
			// Bad Base64, input shorter than the IV, or bad padding all throw and end in "".
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			Log.w("TouchQP", "Stored password does not decrypt: " + e.getMessage());
			return "";
		}
	}
}
