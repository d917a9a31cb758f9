package com.pelnotor.pid.example;

import com.pelnotor.pid.Device;
import com.pelnotor.pid.InternalPidDatabaseFactory;
import com.pelnotor.pid.PidDatabase;
import com.pelnotor.pid.User;

/**
 * Example: adds a device to the internal database, prints its registration key and associates
 * the device with the user named on the command line.
 */
public class AddDevice {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: AddDevice <username>");
			System.exit(2);
		}
		PidDatabase database = InternalPidDatabaseFactory.getInstance().createPidDatabase();
		if (!database.open()) {
			System.err.println("The internal database cannot be opened.");
			System.exit(1);
		}
		boolean associated = false;
		try {
			Device device = database.addDevice();
			String registrationKey = device.generateRegistrationKey();
			User user = database.getUsernames().contains(args[0]) ? database.getUser(args[0])
					: database.addUser(args[0]);
			associated = user.associateDevice(device);
			if (associated) {
				System.out.println("Device " + device.getID() + " of user " + user.getUsername()
						+ ", registration key: " + registrationKey);
			}
		} finally {
			// Shuts the database down, so that a server can open it afterwards
			database.close();
		}
		if (!associated) {
			System.err.println("The device cannot be associated with the user.");
			System.exit(1);
		}
	}
}
