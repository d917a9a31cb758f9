package com.pelnotor.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES decryption of data under a key given as text.
 */
public final class DESCodec {

	private DESCodec() {
	}

	/**
	 * Decrypts data with DES (ECB, PKCS5 padding); the key is the first eight bytes of the text.
	 */
	public static byte[] decrypt(byte[] data, String key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher.doFinal(data);
	}
}
