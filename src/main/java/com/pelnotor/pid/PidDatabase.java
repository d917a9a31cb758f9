/*
 * Declares the operations the program uses to store and look up devices and users, plus setters
 * for connection values, which are applied before open.
 */
package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

public interface PidDatabase {
	boolean open();
	void close();
	void createSubDevices(Statement s) throws SQLException;
	Device addDevice();
	User addUser( String username );
	Connection createConnection() throws SQLException;
	Device getDevice(int deviceID, boolean verify);	
	Device getDevice(String regKey);
	User getUser( String username );
	Set<? extends User> getUsers();
	Set<String> getUsernames();
	
	void removeDevice( Device device );
	void removeUser( User user );
	void setDriver(String driver);
	void setPassword(String password);
	void setUrl(String url);
	void setUsername(String username);
}
