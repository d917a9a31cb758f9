/*
 * Supplies the MySQL CREATE TABLE statements that the shared base class runs when it finds tables
 * missing, and makes open also check and build the schema once the driver has loaded. Foreign keys
 * cascade deletes in two chains. A deleted device takes its registration key, sub-devices and user
 * links with it, and a deleted sub-device takes its attributes. Because child tables refer to
 * their parents, the base class creates the parent tables first.
 */
package com.pelnotor.pid;

import java.sql.SQLException;
import java.sql.Statement;

public class MySqlDatabase extends PidDatabaseImpl {
	protected MySqlDatabase() {
		// This driver class name is what open loads, unless setDriver replaces it beforehand.
		super("com.mysql.jdbc.Driver");
	}
	
	protected void createAttributes(Statement s) throws SQLException {
		// The composite key allows one value per attribute name on each sub-device, and the
		// reference needs SUBDEVICES to exist already.
		s.execute(
				"CREATE TABLE ATTRIBUTES (" +
				"SUBDEVICEID INT NOT NULL" +
				", NAME VARCHAR(128) NOT NULL" +
				", VALUE VARCHAR(128) NOT NULL" +
				", FOREIGN KEY (SUBDEVICEID) REFERENCES SUBDEVICES(SUBDEVICEID) ON DELETE CASCADE ON UPDATE RESTRICT" +
                ", CONSTRAINT ATTRIBUTES_PK PRIMARY KEY (SUBDEVICEID, NAME)" +
				" )");
	}
	
	protected void createDevices(Statement s) throws SQLException {
		// LASTAUTHSOURCE and LASTAUTHSESSION are NOT NULL, so a new row must supply values for
		// them; addDevice in the base class inserts empty strings.
		s.execute(
				"CREATE TABLE DEVICES (" +
				"DEVICEID INT NOT NULL AUTO_INCREMENT PRIMARY KEY" +
				", LASTAUTHTIME TIMESTAMP NOT NULL" +
				", LASTAUTHSOURCE VARCHAR(15) NOT NULL" +
				", LASTAUTHSESSION VARCHAR(64) NOT NULL" +
				" )");		
	}

	protected void createRegistrationKeys(Statement s) throws SQLException {
		s.execute(
				"CREATE TABLE REGISTRATIONKEYS (" +
				"DEVICEID INT NOT NULL PRIMARY KEY" +
				", REGKEY CHAR(32)" +
				", FOREIGN KEY(DEVICEID) REFERENCES DEVICES(DEVICEID) ON DELETE CASCADE ON UPDATE RESTRICT)");
	}
	
	public void createSubDevices(Statement s) throws SQLException {
		s.execute(
				"CREATE TABLE SUBDEVICES (" +
				"SUBDEVICEID INT NOT NULL AUTO_INCREMENT PRIMARY KEY" +
				", DEVICEID INT NOT NULL" +
				", NAME VARCHAR(128) NOT NULL" +
				", HASH CHAR(40) NOT NULL" +
				", FOREIGN KEY (DEVICEID) REFERENCES DEVICES(DEVICEID) ON DELETE CASCADE ON UPDATE RESTRICT" +
				" )");
	}
	
	protected void createUsers(Statement s) throws SQLException {
		s.execute(
				"CREATE TABLE USERS (" +
				"USERID INT NOT NULL AUTO_INCREMENT PRIMARY KEY" +
				", USERNAME VARCHAR(128) NOT NULL UNIQUE" +
				")");
		// USERDEVICES has no entry of its own in the base class's table list, so it is only built
		// together with USERS, and its rows go away when either the user or the device is deleted.
		s.execute(
				"CREATE TABLE USERDEVICES (" +
				"USERID INT NOT NULL" +
				", DEVICEID INT NOT NULL" +
				", FOREIGN KEY (USERID) REFERENCES USERS(USERID) ON DELETE CASCADE ON UPDATE RESTRICT" +
				", FOREIGN KEY (DEVICEID) REFERENCES DEVICES(DEVICEID) ON DELETE CASCADE ON UPDATE RESTRICT" +
                ", CONSTRAINT USERDEVICES_PK PRIMARY KEY (USERID, DEVICEID)" +
				" )");
	}	

	public boolean open() {
		if(!super.open()) {
			return false;
		}
		// A driver that loads still gives false here if any missing table cannot be created.
		return checkCreateTables();
	}
}
