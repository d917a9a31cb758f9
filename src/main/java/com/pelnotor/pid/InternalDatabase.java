package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.dbutils.DbUtils;

/**
 * A PositiveId database that uses the embedded Derby database engine for its storage.
 *
 */
public class InternalDatabase extends PidDatabaseImpl {
	/**
	 * Appended to every connection URL. The database is created with these options, so opening an
	 * existing one needs the same string.
	 */
	private static final String ENCRYPTION_KEY = "encryptionAlgorithm=AES/CBC/NoPadding;encryptionKey=76b64ba1d4fb085bcff4fe0c00076d5a";

	/**
	 * The URL of the database. This is in addition to the encryption
	 * options.
	 */
	private static final String DERBY_URL = "jdbc:derby:pid;";

	public InternalDatabase() {
		super("org.apache.derby.jdbc.EmbeddedDriver");
	}

	/**
	 * Derby reports a completed shutdown by throwing SQLException, so the exception is ignored.
	 */
	public void close() {
		// Shut down the Derby database. This is done by a special URL
		try {
			DriverManager.getConnection(getUrl() + ";shutdown=true").close();
		} catch (SQLException e) {
			// Expected exception
		}
	}

	/**
	 * ATTRIBUTES references SUBDEVICES, so SUBDEVICES must be created first; deleting a subdevice
	 * deletes its attributes.
	 */
	protected void createAttributes(Statement statement) throws SQLException {
		// DBINDEX: ATTRIBUTES 3
		statement.execute("CREATE TABLE ATTRIBUTES ("
				+ "SUBDEVICEID BIGINT NOT NULL CONSTRAINT ATTRIBUTES_FK REFERENCES SUBDEVICES ON DELETE CASCADE ON UPDATE RESTRICT, "
				+ "NAME VARCHAR(128) NOT NULL, "
				+ "VALUE VARCHAR(128) NOT NULL, "
				+ "CONSTRAINT ATTRIBUTES_PK PRIMARY KEY (SUBDEVICEID, NAME) )");
	}

	/**
	 * Each call opens a new connection, which the caller must close.
	 */
	public Connection createConnection() throws SQLException {
		return DriverManager.getConnection(getUrl() + ENCRYPTION_KEY);
	}

	/**
	 * DEVICES must exist before the tables that reference it. All columns are NOT NULL, so every
	 * inserted row needs last-auth values.
	 */
	protected void createDevices(Statement statement) throws SQLException {
		statement.execute("CREATE TABLE DEVICES ("
				+ "DEVICEID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT DEVICES_PK PRIMARY KEY, "
				+ "LASTAUTHTIME TIMESTAMP NOT NULL, "
				+ "LASTAUTHSOURCE VARCHAR(15) NOT NULL, "
				+ "LASTAUTHSESSION VARCHAR(64) NOT NULL )");
	}

	protected void createRegistrationKeys(Statement statement)
			throws SQLException {
		// DBINDEX: REGISTRATIONKEYS 4
		statement.execute("CREATE TABLE REGISTRATIONKEYS ("
				+ "DEVICEID INT NOT NULL CONSTRAINT REGISTRATIONKEYS_PK PRIMARY KEY "
				+ "CONSTRAINT REGISTRATIONKEYS_FK REFERENCES DEVICES ON DELETE CASCADE ON UPDATE RESTRICT, "
				+ "REGKEY CHAR(32) )");
	}

	public void createSubDevices(Statement statement) throws SQLException {
		// DBINDEX: SUBDEVICES 2
		statement.execute("CREATE TABLE SUBDEVICES ("
				+ "SUBDEVICEID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT SUBDEVICES_PK PRIMARY KEY, "
				+ "DEVICEID INT NOT NULL CONSTRAINT SUBDEVICES_FK REFERENCES DEVICES ON DELETE CASCADE ON UPDATE RESTRICT, "
				+ "NAME VARCHAR(128) NOT NULL,"
				+ "HASH CHAR(40) NOT NULL )");
	}

	protected void createUsers(Statement statement) throws SQLException {
		// DBINDEX: USERS 5
		statement.execute("CREATE TABLE USERS ("
				+ "USERID INT NOT NULL GENERATED ALWAYS AS IDENTITY CONSTRAINT USERS_PK PRIMARY KEY, "
				+ "USERNAME VARCHAR(128) NOT NULL CONSTRAINT USERNAME_UQ UNIQUE)");

		// DBINDEX: USERDEVICES 6
		statement.execute("CREATE TABLE USERDEVICES ("
				+ "USERID INT NOT NULL CONSTRAINT USERDEVICES_USER_FK REFERENCES USERS ON DELETE CASCADE ON UPDATE RESTRICT, "
				+ "DEVICEID INT NOT NULL CONSTRAINT USERDEVICES_DEVICE_FK REFERENCES DEVICES ON DELETE CASCADE ON UPDATE RESTRICT, "
				+ "CONSTRAINT USERDEVICES_PK PRIMARY KEY (USERID, DEVICEID) )");
	}

	protected String getUrl() {
		return DERBY_URL;
	}

	public boolean open() {
		if (!super.open()) {
			// Base function failed to open or create the driver
			return false;
		}

		// First we need to determine if the database already exists or not.
		Connection connection = null;
		// A connection without create=true fails when the database does not exist; that failure
		// triggers creation with data encryption and the tables.
		try {
			connection = DriverManager.getConnection(getUrl() + ENCRYPTION_KEY);
			// Connection worked, no need for any more actions
			return true;
		} catch (SQLException e) {
			try {
				// Connection failed, create the database
				connection = DriverManager.getConnection(getUrl()
						+ "create=true;dataEncryption=true;" + ENCRYPTION_KEY);

				// Create tables
				Statement statement = connection.createStatement();
				// If creation or table setup throws, open returns false.
				createTables(statement, TABLE_NAMES);
				statement.close();

				// Connection succeeded 
				return true;
			} catch (Exception e1) {
				// Connection failed
				getLogger().error("PositiveID: Error creating the internal database.", e1);
			}
		} finally {
			// Closes whichever connection was opened, including on the early returns.
			DbUtils.closeQuietly(connection);
		}

		return false;
	}

}
