/*
 * Supplies the SQL Server dialect for the device store: the constructor hands the driver class
 * name to PidDatabaseImpl, the create methods hold the table DDL, and open runs the base open
 * before the inherited checkCreateTables. The column order in these tables is what DeviceImpl's
 * index-based reads depend on.
 */
package com.pelnotor.pid;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A PositiveId database that interfaces with a Microsoft SQL Server database.
 *
 */
public class MSSqlDatabase extends PidDatabaseImpl {

	/**
	 * Protected, so outside the package only subclasses can call it; MsSqlDatabaseFactory creates
	 * the instances.
	 */
	protected MSSqlDatabase() {
		super("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	}

	/**
	 * The composite key allows one value per attribute name per subdevice, and rows are deleted
	 * along with their subdevice.
	 */
	protected void createAttributes(Statement statement) throws SQLException {
		// DBINDEX: ATTRIBUTES 3
		statement.execute("CREATE TABLE ATTRIBUTES ("
				+ "SUBDEVICEID BIGINT NOT NULL CONSTRAINT ATTRIBUTES_FK REFERENCES SUBDEVICES ON DELETE CASCADE, "
				+ "NAME VARCHAR(128) NOT NULL, " + "VALUE VARCHAR(128) NOT NULL, "
				+ "CONSTRAINT ATTRIBUTES_PK PRIMARY KEY (SUBDEVICEID, NAME) )");
	}

	protected void createDevices(Statement statement) throws SQLException {
		// DBINDEX: DEVICES 1
		statement.execute("CREATE TABLE DEVICES ("
				+ "DEVICEID INT IDENTITY(1,1) NOT NULL CONSTRAINT DEVICES_PK PRIMARY KEY, "
				+ "LASTAUTHTIME DATETIME NOT NULL, "
				+ "LASTAUTHSOURCE VARCHAR(15) NOT NULL, "
				+ "LASTAUTHSESSION VARCHAR(64) NOT NULL )");
	}

	/**
	 * Using DEVICEID as the primary key limits each device to one registration key row.
	 */
	protected void createRegistrationKeys(Statement statement) throws SQLException {
		// DBINDEX: REGISTRATIONKEYS 4
		statement.execute("CREATE TABLE REGISTRATIONKEYS ("
				+ "DEVICEID INT NOT NULL CONSTRAINT REGISTRATIONKEYS_PK PRIMARY KEY "
				+ "CONSTRAINT REGISTRATIONKEYS_FK REFERENCES DEVICES ON DELETE CASCADE, "
				+ "REGKEY CHAR(32) )");
	}

	/**
	 * IDENTITY(1,1) numbers subdevices from 1 upward in steps of 1.
	 */
	public void createSubDevices(Statement statement) throws SQLException {
		// DBINDEX: SUBDEVICES 2
		statement.execute("CREATE TABLE SUBDEVICES ("
				+ "SUBDEVICEID BIGINT NOT NULL IDENTITY(1,1) CONSTRAINT SUBDEVICES_PK PRIMARY KEY, "
				+ "DEVICEID INT NOT NULL CONSTRAINT SUBDEVICES_FK REFERENCES DEVICES ON DELETE CASCADE, "
				+ "NAME VARCHAR(128) NOT NULL, HASH CHAR(40) NOT NULL )");
	}

	/**
	 * USERDEVICES links users and devices many-to-many; deleting either side removes the link
	 * rows.
	 */
	protected void createUsers(Statement statement) throws SQLException {
		// DBINDEX: USERS 5
		statement.execute("CREATE TABLE USERS ("
				+ "USERID INT IDENTITY(1,1) NOT NULL CONSTRAINT USERS_PK PRIMARY KEY, "
				+ "USERNAME VARCHAR(128) NOT NULL CONSTRAINT USERNAME_UQ UNIQUE)");

		// DBINDEX: USERDEVICES 6
		statement.execute("CREATE TABLE USERDEVICES ("
				+ "USERID INT NOT NULL CONSTRAINT USERDEVICES_USER_FK REFERENCES USERS ON DELETE CASCADE, "
				+ "DEVICEID INT NOT NULL CONSTRAINT USERDEVICES_DEVICE_FK REFERENCES DEVICES ON DELETE CASCADE, "
				+ "CONSTRAINT USERDEVICES_PK PRIMARY KEY (USERID, DEVICEID) )");
	}

	/**
	 * A failed base open returns false before any table check runs.
	 */
	public boolean open() {
		if (!super.open()) {
			// Base function failed to open or create the driver
			return false;
		}

		return checkCreateTables();
	}

}
