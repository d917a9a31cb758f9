/*
 * Runs the device and user calls on each database that PidServer lists, starting the servlet on it
 * first so that PidConfiguration hands out that database. The tests check what the calls return
 * against what the same PidDatabase reads back. On MySQL, a second test also checks that opening
 * the database again leaves no extra server connection behind.
 */
package com.pelnotor.pid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The device and user calls on each database, configured and opened as the servlet does.
 */
class PidDatabaseTest {

	/**
	 * The servlet is started on the named database before PidConfiguration is asked for one, so
	 * the returned database follows that start's init-params.
	 */
	private static PidDatabase open(String name) throws Exception {
		PidServer.start(name);
		return PidConfiguration.getInstance().createPidDatabase();
	}

	@ParameterizedTest
	@MethodSource("com.pelnotor.pid.PidServer#databases")
	void openCreatesTheTables(String name) throws Exception {
		PidDatabase database = open(name);
		Set<String> tables = new TreeSet<String>();
		try (Connection connection = database.createConnection();
				ResultSet resultSet = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
			while (resultSet.next()) {
				// Names are upper-cased so that the check holds whatever case a driver reports
				// them in.
				tables.add(resultSet.getString("TABLE_NAME").toUpperCase());
			}
		}
		// containsAll rather than equality lets a database list further tables, and the message
		// shows the names that were found.
		assertTrue(tables.containsAll(Set.of("ATTRIBUTES", "DEVICES", "REGISTRATIONKEYS", "SUBDEVICES", "USERS",
				"USERDEVICES", "VERSION")), tables.toString());

		if (name.equals("mysql")) {
			// The connection that the tables are checked on is closed, though the driver refuses its commit
			try (Connection connection = database.createConnection()) {
				// The checking connection is open during both counts, so it adds the same one to
				// each and cancels out.
				int before = threadsConnected(connection);
				assertTrue(database.open());
				int after = threadsConnected(connection);
				// Polls up to 50 times at 100 ms, about five seconds, because the server may drop
				// a closed connection only after a delay; an equal or lower count ends the loop at
				// once.
				for (int i = 0; i < 50 && after > before; i++) {
					Thread.sleep(100);
					after = threadsConnected(connection);
				}
				assertEquals(before, after);
			}
		}
	}

	private static int threadsConnected(Connection connection) throws Exception {
		// The status row holds the variable name in column 1 and its value in column 2.
		try (ResultSet resultSet = connection.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
			resultSet.next();
			return resultSet.getInt(2);
		}
	}

	@ParameterizedTest
	@MethodSource("com.pelnotor.pid.PidServer#databases")
	void deviceCalls(String name) throws Exception {
		PidDatabase database = open(name);
		Device device = database.addDevice();
		String registrationKey = device.generateRegistrationKey();
		// 32 characters means 16 random bytes in hexadecimal.
		assertEquals(32, registrationKey.length());
		assertEquals(registrationKey, device.getRegistrationKey());
		assertEquals(device, database.getDevice(registrationKey));
		// While a key is outstanding, a second generate gives null; once it is removed, the old
		// key no longer finds the device and a new key can be generated.
		assertNull(device.generateRegistrationKey());
		device.removeRegistrationKey();
		assertNull(database.getDevice(registrationKey));
		assertNotNull(device.generateRegistrationKey());

		Map<String, SubDevice> subDevices = Map.of(
				"BIOS_0", new SubDevice("BIOS_0", DigestUtils.sha1Hex("bios"), Map.of("Vendor", "Acme", "Version", "1.2")),
				"Processor_0", new SubDevice("Processor_0", DigestUtils.sha1Hex("cpu"), Map.of("Cores", "4")));
		assertTrue(device.setSubDevices(subDevices));
		// Keys and attributes are compared one by one, since the stored values may be of a
		// SubDevice subtype.
		Map<String, ? extends SubDevice> stored = device.getSubDevices();
		assertEquals(subDevices.keySet(), stored.keySet());
		for (SubDevice subDevice : subDevices.values()) {
			assertEquals(subDevice.getKey(), stored.get(subDevice.getName()).getKey());
			assertEquals(subDevice.getAttributes(), stored.get(subDevice.getName()).getAttributes());
		}

		device.setLastAuth(1700000000000L, "127.0.0.1", "session");
		assertEquals(1700000000000L, device.getLastAuthTime());
		assertEquals("127.0.0.1", device.getLastAuthSource());
		assertEquals("session", device.getLastAuthSessionID());

		database.removeDevice(device);
		// Removal is checked by ID with the flag set to true, which gives null once the device row
		// is gone.
		assertNull(database.getDevice(device.getID(), true));
	}

	@ParameterizedTest
	@MethodSource("com.pelnotor.pid.PidServer#databases")
	void userCalls(String name) throws Exception {
		PidDatabase database = open(name);
		User user = database.addUser("alice");
		assertEquals(user, database.getUser("alice"));
		assertTrue(database.getUsers().contains(user));
		assertTrue(database.getUsernames().contains("alice"));

		Device device = database.addDevice();
		assertTrue(user.associateDevice(device));
		// Associating the same device twice gives false the second time, and the user still holds
		// one device.
		assertFalse(user.associateDevice(device));
		assertEquals(Set.of(device), user.getDevices());
		assertTrue(user.disassociateDevice(device));
		assertTrue(user.getDevices().isEmpty());

		database.removeUser(user);
		assertNull(database.getUser("alice"));
		assertFalse(database.getUsernames().contains("alice"));
	}
}
