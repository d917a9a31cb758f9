/*
 * Decodes two codes that are not licences, one plain text and one Base64 of eight bytes, and
 * checks that the shared PidLicense stays invalid with its defaults of five users and zero
 * devices.
 */
package com.pelnotor.pid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

class PidLicenseTest {

	@Test
	void aCodeThatIsNoLicenseLeavesTheDefaults() {
		PidLicense license = PidLicense.getInstance();
		for (String code : new String[] { "not a licence!", Base64.encodeBase64String("12345678".getBytes()) }) {
			license.decodeLicense(code);
			assertFalse(license.isValid());
			assertEquals(5, license.getMaxUsers());
			assertEquals(0, license.getMaxDevices());
		}
	}
}
