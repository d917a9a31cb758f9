package com.pelnotor.utility;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * Generates one-time device registration keys.
 */
public final class RegistrationKey {

	private static final SecureRandom random = new SecureRandom();

	private RegistrationKey() {
	}

	/**
	 * Returns a new, unguessable key of 32 hexadecimal characters (128 random bits), the width of
	 * REGISTRATIONKEYS.REGKEY. The device ID does not enter the key: the database ties the two.
	 */
	public static String generate(int deviceID) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
