package com.pelnotor.utility;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Generates authentication session IDs.
 */
public final class SessionID {

	private static final SecureRandom random = new SecureRandom();

	private SessionID() {
	}

	/**
	 * Returns a new session ID of 64 hexadecimal characters: the SHA-256 of the seed with random
	 * bytes, so each call gives another ID.
	 */
	public static String generate(String seed) {
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		return DigestUtils.sha256Hex(seed + Hex.encodeHexString(salt));
	}
}
