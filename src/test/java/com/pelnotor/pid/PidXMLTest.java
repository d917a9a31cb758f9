/*
 * Drives the PidXML servlet over HTTP through PidServer, building PIDRequest XML by string
 * concatenation and reading the response elements with a regular expression. Each device is added
 * straight to the database that the servlet was started on, registered through the servlet with
 * the three SUBDEVICES, and then authenticated with the same or altered sub-devices. The tests
 * check Result, Error, DeviceID and SessionID, and the device's stored last-authentication values.
 * PidServer.start must run before register, because the device comes from PidConfiguration's
 * database.
 */
package com.pelnotor.pid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class PidXMLTest {

	/**
	 * Three sub-devices, each keyed by the SHA-1 hex of a fixed text; tests alter one of them with
	 * with().
	 */
	private static final Map<String, String> SUBDEVICES = Map.of("BIOS_0", DigestUtils.sha1Hex("bios"),
			"Processor_0", DigestUtils.sha1Hex("cpu0"), "Processor_1", DigestUtils.sha1Hex("cpu1"));

	/** A request with the sub-devices given as ID and key, each with one attribute. */
	private static String request(String action, String element, Object value, Map<String, String> subDevices) {
		// Values go into the XML unescaped, so a test can send malformed or unusual text as it
		// stands.
		StringBuilder xml = new StringBuilder("<PIDRequest><Action>" + action + "</Action>");
		// A null element leaves that element out, which is how the requests that lack a key or an
		// ID are built.
		if (element != null) {
			xml.append("<" + element + ">" + value + "</" + element + ">");
		}
		for (Map.Entry<String, String> subDevice : subDevices.entrySet()) {
			xml.append("<Device><ID>" + subDevice.getKey() + "</ID><Key>" + subDevice.getValue()
					+ "</Key><Attribute><Name>Vendor</Name><Value>Acme</Value></Attribute></Device>");
		}
		return xml.append("</PIDRequest>").toString();
	}

	/**
	 * Returns a sorted copy of SUBDEVICES: a null key drops the ID, otherwise the key replaces or
	 * adds it; with("Processor_0", null) leaves BIOS_0 and Processor_1.
	 */
	private static Map<String, String> with(String id, String key) {
		Map<String, String> subDevices = new TreeMap<String, String>(SUBDEVICES);
		if (key == null) {
			subDevices.remove(id);
		} else {
			subDevices.put(id, key);
		}
		return subDevices;
	}

	private static String element(String response, String name) {
		// The non-greedy group takes the first occurrence only, and null is returned when the
		// element is absent.
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(response);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** Registers a new device through the servlet and returns its ID. */
	private static int register() throws Exception {
		// The device is created in the database that the running servlet was started on, so the
		// servlet can find its registration key.
		Device device = PidConfiguration.getInstance().createPidDatabase().addDevice();
		String register = request("register", "RegistrationKey", device.generateRegistrationKey(), SUBDEVICES);
		String response = PidServer.post(register);
		assertEquals("PASS", element(response, "Result"), response);
		assertEquals(String.valueOf(device.getID()), element(response, "DeviceID"));
		// The key was removed: it registers once
		assertEquals("FAIL", element(PidServer.post(register), "Result"));
		return device.getID();
	}

	@ParameterizedTest
	@MethodSource("com.pelnotor.pid.PidServer#databases")
	void registerThenAuthenticate(String database) throws Exception {
		PidServer.start(database);
		int id = register();

		// Authenticating with the sub-devices given at registration passes, and the session ID in
		// the response is the one stored on the device.
		String response = PidServer.post(request("authenticate", "DeviceID", id, SUBDEVICES));
		assertEquals("PASS", element(response, "Result"), response);
		Device device = PidConfiguration.getInstance().createPidDatabase().getDevice(id, true);
		assertEquals(element(response, "SessionID"), device.getLastAuthSessionID());
		// The client reaches the server over the loopback address, so that address is stored as
		// the source.
		assertEquals("127.0.0.1", device.getLastAuthSource());

		// A changed BIOS_0 key makes the same device fail, and an ID 1000 higher names no
		// registered device.
		String changed = request("authenticate", "DeviceID", id, with("BIOS_0", DigestUtils.sha1Hex("other")));
		assertEquals("FAIL", element(PidServer.post(changed), "Result"));
		assertEquals("PID_ERROR_DEVICE_NOT_REGISTERED",
				element(PidServer.post(request("authenticate", "DeviceID", id + 1000, SUBDEVICES)), "Error"));
	}

	@Test
	void getIsAnsweredAsPost() throws Exception {
		PidServer.start("internal");
		// The parameter is decoded once: a plus or a percent sign stays as sent
		String xml = request("authenticate", "DeviceID", register(), SUBDEVICES).replace("Acme", "Acme 100% C++");
		String response = PidServer.get(xml);
		assertEquals("PASS", element(response, "Result"), response);
	}

	@Test
	void errors() throws Exception {
		PidServer.start("internal");
		// A 32-character key that was never issued; each request that uses it expects an error
		// caused by a missing part rather than by the key.
		String key = "0123456789abcdef0123456789abcdef";
		String hash = DigestUtils.sha1Hex("bios");
		// The first request is cut short after its Action text, so it is not well-formed XML; each
		// request is sent on its own, so the map's order does not matter.
		Map<String, String> requests = Map.of(
				"<PIDRequest><Action>register", "PID_ERROR_XML",
				request("unregister", null, null, SUBDEVICES), "PID_ERROR_ACTION",
				request("register", null, null, SUBDEVICES), "PID_ERROR_NO_REGISTRATION_KEY",
				request("register", "RegistrationKey", key, Map.of()), "PID_ERROR_NO_SUBDEVICES",
				request("register", "RegistrationKey", key, Map.of("", hash)), "PID_ERROR_NO_SUBDEVICE_ID",
				request("register", "RegistrationKey", key, Map.of("BIOS_0", "")), "PID_ERROR_NO_SUBDEVICE_KEY",
				request("authenticate", null, null, SUBDEVICES), "PID_ERROR_NO_DEVICE_ID",
				request("authenticate", "DeviceID", 1, Map.of()), "PID_ERROR_NO_SUBDEVICES");
		for (Map.Entry<String, String> request : requests.entrySet()) {
			String response = PidServer.post(request.getKey());
			assertEquals("FAIL", element(response, "Result"), request.getKey());
			assertEquals(request.getValue(), element(response, "Error"), request.getKey());
		}

		// Restarting with enabled set to false answers any request with PID_ERROR_DISABLED.
		PidServer.start("internal", "enabled", "false");
		assertEquals("PID_ERROR_DISABLED", element(PidServer.post(request("authenticate", "DeviceID", 1, SUBDEVICES)), "Error"));
	}

	@Test
	void policyChecksOnlyTheRequiredTypes() throws Exception {
		// With only Processor required, a missing Processor_0 fails, while a changed BIOS_0 key
		// still passes.
		PidServer.start("internal", "requiredSubDevices", "Processor");
		int id = register();
		assertEquals("FAIL", element(PidServer.post(request("authenticate", "DeviceID", id, with("Processor_0", null))), "Result"));
		String response = PidServer.post(request("authenticate", "DeviceID", id, with("BIOS_0", DigestUtils.sha1Hex("other"))));
		assertEquals("PASS", element(response, "Result"), response);
	}

	@Test
	void shippingModeAuthenticatesDeviceOne() throws Exception {
		// "shipping" is not among DATABASES, so start passes only the database param, and device 1
		// authenticates without ever being registered.
		PidServer.start("shipping");
		assertEquals("PASS", element(PidServer.post(request("authenticate", "DeviceID", 1, SUBDEVICES)), "Result"));
	}
}
