/*
 * Stands in for a real device store: getDevice by ID returns a fresh ShippingDevice only for ID 1,
 * and getDevice by key only for one fixed key. Every write or setting method does nothing, and
 * open always returns true, so PidXML.init succeeds with database=shipping and nothing persists
 * between calls.
 */
package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

public class ShippingDatabase implements PidDatabase {

	@Override
	public Device addDevice() {
		return new ShippingDevice();
	}

	@Override
	public User addUser(String username) {
		return new ShippingUser();
	}

	@Override
	public void close() {
		return;
	}

	@Override
	public Connection createConnection() throws SQLException {
		return null;
	}

	@Override
	public void createSubDevices(Statement statement) throws SQLException {
	}

	@Override
	public Device getDevice(int deviceID, boolean verify) {
		// ID 1 is the ID every ShippingDevice reports; any other ID yields null, which
		// PidXML.authenticate reports as PID_ERROR_DEVICE_NOT_REGISTERED.
		if (deviceID == 1) {
			return new ShippingDevice();
		} else {
			return null;
		}
	}

	@Override
	public Device getDevice(String registrationKey) {
		if ("".equals(registrationKey)) {
			return new ShippingDevice();
		} else {
			return null;
		}
	}

	@Override
	public User getUser(String username) {
		return new ShippingUser();
	}

	@Override
	public Set<String> getUsernames() {
		return new TreeSet<String>();
	}

	@Override
	public Set<? extends User> getUsers() {
		return new TreeSet<ShippingUser>(); 
	}

	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void removeDevice(Device pidDevice) {
		return;
	}

	@Override
	public void removeUser(User user) {
		return;
	}

	@Override
	public void setDriver(String driver) {
		return;
	}

	@Override
	public void setPassword(String password) {
		return;
	}

	@Override
	public void setUrl(String url) {
		return;
	}

	@Override
	public void setUsername(String username) {
		return;
	}

}
