/*
 * Implements the database operations over plain JDBC. Each call opens a fresh connection from
 * DriverManager and closes it in a finally block, so no connection is held between calls. open
 * only loads and checks the driver class. Subclasses supply the CREATE TABLE statements and may
 * call checkCreateTables to add whichever of the six known tables are missing. Failures in reads
 * and writes are logged and turned into null or a silent no-op rather than thrown. Device and user
 * objects come from the overridable createDevice and createUser, which pass this database along.
 */
package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.log4j.Logger;

public abstract class PidDatabaseImpl implements PidDatabase {
	private static final Logger logger = Logger.getLogger(PidDatabaseImpl.class);
	
	protected static Logger getLogger() {
		return logger;
	}

	private static final String TABLE_ATTRIBUTES = "ATTRIBUTES";
	private static final String TABLE_DEVICES = "DEVICES";
	private static final String TABLE_REGISTRATIONKEYS = "REGISTRATIONKEYS";
	private static final String TABLE_SUBDEVICES = "SUBDEVICES";
	private static final String TABLE_USERS = "USERS";
	private static final String TABLE_VERSION = "VERSION";
	
	/**
	 * Upper-case names of the tables the schema needs; checkCreateTables compares them with the
	 * names the driver reports, after upper-casing those too.
	 */
	protected static final Set<String> TABLE_NAMES = new TreeSet<String>();
	static {
		TABLE_NAMES.add(TABLE_ATTRIBUTES);
		TABLE_NAMES.add(TABLE_DEVICES);
		TABLE_NAMES.add(TABLE_REGISTRATIONKEYS);
		TABLE_NAMES.add(TABLE_SUBDEVICES);
		TABLE_NAMES.add(TABLE_USERS);
		TABLE_NAMES.add(TABLE_VERSION);
	}
	
	/**
	 * driver is set by the subclass constructor, while url, username and password stay null until
	 * their setters run.
	 */
	private String driver;
	private String password;
	private String url;
	private String username;
	
	protected PidDatabaseImpl(String driver) {
		this.driver = driver;
	}
	
	/**
	 * Inserts a device stamped with the current time and with an empty auth source and session,
	 * then takes the first generated key as its ID. A null result or a SQLException gives null.
	 */
	public Device addDevice() {
		GenKeysQueryRunner qr = new GenKeysQueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			Object[] result = qr.insert(
					conn, 
					"INSERT INTO DEVICES (LASTAUTHTIME, LASTAUTHSOURCE, LASTAUTHSESSION) VALUES (?, '', '')", 
					new Timestamp(new Date().getTime()), 
					new ArrayHandler());
			if (result == null) {
				return null;
			}
			// The key is read through Number so that either an Integer or a Long from the driver
			// works.
			int id = ((Number)result[0]).intValue();
			return createDevice(id);	
		} catch (SQLException ex) {
			logger.error("PositiveID: Error adding device.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Same flow as addDevice, but it catches every Exception, so a duplicate name rejected by a
	 * UNIQUE constraint, such as the one in the MySQL schema, also ends in null.
	 */
	public User addUser( String username )
	{
		GenKeysQueryRunner qr = new GenKeysQueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			Object[] result = qr.insert(
					conn, 
					"INSERT INTO USERS (USERNAME) VALUES (?)", 
					username, 
					new ArrayHandler());
			if (result == null) {
				return null;
			}
			int id = ((Number)result[0]).intValue();
			return createUser(id, username);	
		} catch (Exception ex) {
			logger.error("PositiveID: Error adding user.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	
	/**
	 * Starts from every required name and removes each one the metadata lists, so what remains is
	 * exactly the missing set. For example, if only DEVICES and USERS exist, the other four get
	 * created. Returns false only when a SQLException escapes the lookup or the creation.
	 */
	protected boolean checkCreateTables() {
		Set<String> tables = new TreeSet<String>(TABLE_NAMES);
		
		Connection conn = null;
		Statement stmt = null;
		ResultSet metadataRs = null;
		try {		
			conn = createConnection();
			DatabaseMetaData dbm = conn.getMetaData();
			metadataRs = dbm.getTables(null, null, "%", null);
			while (metadataRs.next()) {
				// Upper-casing lets a name reported in lower case still match its constant.
				String tableName = metadataRs.getString("TABLE_NAME").toUpperCase();
				tables.remove(tableName);
			}
			// Closed and cleared here so the finally block does not close it a second time.
			metadataRs.close();
			metadataRs = null;
			// A Statement is opened only when something is missing, and existing tables are never
			// dropped or altered.
			if (tables.size() > 0) {
				stmt = conn.createStatement();
				createTables(stmt, tables);
			}
			return true;
		} catch (SQLException ex) {
			logger.error("Failed to create tables", ex);
			return false;
		} finally {
			try {
				if (metadataRs != null) {
					metadataRs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (conn != null) {
					// Commits pending work when the connection is not in auto-commit mode. Any
					// SQLException, including the one JDBC raises when auto-commit is on, is
					// swallowed.
					conn.commit();
				}
			} catch (SQLException e) {
			}
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Does nothing, since each operation already opens and closes its own connection.
	 */
	public void close() {
	}
	
	protected abstract void createAttributes(Statement s) throws SQLException;

	/**
	 * Credentials are passed only when the username is non-empty; otherwise the URL alone must
	 * carry any login details.
	 */
	public Connection createConnection() throws SQLException {
		if (username != null && !("".equals(username))) {
			return DriverManager.getConnection(url, username, password);
		}
		return DriverManager.getConnection(url);
	}

	protected Device createDevice(int deviceID)
	{
		return new DeviceImpl(this, deviceID);
	}
	
	protected abstract void createDevices(Statement s) throws SQLException;
	protected abstract void createRegistrationKeys(Statement s) throws SQLException;
	
	//all tables
	protected void createTables(Statement s) throws SQLException {
		createTables(s, TABLE_NAMES);
	}
	
	//only the given tables
	protected void createTables(Statement s, Set<String> tables) throws SQLException {
		// Creates tables in dependency order. VERSION comes first, then DEVICES ahead of
		// REGISTRATIONKEYS and SUBDEVICES, which reference it, then SUBDEVICES ahead of
		// ATTRIBUTES. USERS follows DEVICES because the MySQL version also builds USERDEVICES,
		// which references DEVICES. The first failure is logged and rethrown, and tables already
		// created stay in place.
		if (tables.contains(TABLE_VERSION)) {
			try { 
				createVersion(s);
			} catch (SQLException ex) {
				logger.error("Failed to create version table", ex);
				throw ex;
			}
		}
		if (tables.contains(TABLE_DEVICES)) {
			try { 
				createDevices(s);
			} catch (SQLException ex) {
				logger.error("Failed to create devices table", ex);
				throw ex;
			}
		}
		if (tables.contains(TABLE_REGISTRATIONKEYS)) {
			try { 
				createRegistrationKeys(s);
			} catch (SQLException ex) {
				logger.error("Failed to create registration keys table", ex);
				throw ex;
			}
		}
		if (tables.contains(TABLE_SUBDEVICES)) {
			try { 
				createSubDevices(s);
			} catch (SQLException ex) {
				logger.error("Failed to create sub-devices table", ex);
				throw ex;
			}
		}
		if (tables.contains(TABLE_ATTRIBUTES)) {
			try { 
				createAttributes(s);
			} catch (SQLException ex) {
				logger.error("Failed to create attributes table", ex);
				throw ex;
			}
		}
		if (tables.contains(TABLE_USERS)) {
			try { 
				createUsers(s);
			} catch (SQLException ex) {
				logger.error("Failed to create users table", ex);
				throw ex;
			}
		}
	}
	protected User createUser(int id, String username)
	{
		return new UserImpl(this, id, username);
	}
	
	protected abstract void createUsers(Statement s) throws SQLException;
	
	protected void createVersion(Statement s) throws SQLException {
		// Stores schema number 1000 as the only row.
		s.execute("CREATE TABLE VERSION (NUMBER SMALLINT)"); 
		s.execute("INSERT INTO VERSION VALUES(1000)");
	}
	
	/**
	 * With verify false, no query runs and a device object is returned for any ID. With verify
	 * true, a count of zero or any failure gives null.
	 */
	public Device getDevice(int deviceID, boolean verify) {
		if (verify) {
			QueryRunner qr = new QueryRunner();
			Connection conn = null;
			try {
				conn = createConnection();
				int result = ((Number)qr.query(
						conn, 
						"SELECT COUNT(*) FROM DEVICES WHERE DEVICEID = ?", 
						deviceID, 
						new ArrayHandler())[0]).intValue();
				if (result == 0) {
					return null;
				}
			} catch (Exception ex) {
				logger.warn("PositiveID: Error checking for device existence.", ex);
				return null;
			} finally {
				DbUtils.closeQuietly(conn);
			}
		}
		return createDevice(deviceID);
	}

	/**
	 * A null result is treated as no matching key. Any exception is logged as a warning and also
	 * gives null.
	 */
	public Device getDevice(String regKey) {
		QueryRunner qr = new QueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			Object[] result = qr.query(
					conn, 
					"SELECT DEVICEID FROM REGISTRATIONKEYS WHERE REGKEY = ?", 
					regKey, 
					new ArrayHandler());
			if (result == null) {
				return null;
			}
			int id = ((Integer)result[0]).intValue();
			return createDevice(id);
		} catch (Exception ex) {
			logger.warn("PositiveID: Error retrieving device.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	protected String getPassword() {
		return password;
	}
	protected String getUrl() {
		return url;
	}
	
	/**
	 * Null or empty names are rejected before any connection is opened.
	 */
	public User getUser( String username )
	{
		if( ( null == username ) || ( 0 == username.length() ) )
		{
			return null;
		}
		
		QueryRunner qr = new QueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			Object[] result = qr.query(
					conn, 
					"SELECT USERID FROM USERS WHERE USERNAME = ?", 
					username, 
					new ArrayHandler());
			if (result == null) {
				return null;
			}
			int id = ((Integer)result[0]).intValue();
			return createUser(id, username);
		} catch (Exception ex) {
			logger.warn("PositiveID: Error retrieving user.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}


	protected String getUsername() {
		return username;
	}
	
	/**
	 * Collects every USERNAME into an unordered set. An empty table gives an empty set, while a
	 * failure gives null, so callers can tell the two apart.
	 */
	public Set<String> getUsernames()
	{
		QueryRunner qr = new QueryRunner();
		ResultSetHandler<Set<String>> rsh = new ResultSetHandler<Set<String>>() {

			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> usernames = new HashSet<String>();
				while (rs.next()) {
					String username = rs.getString("USERNAME");
					usernames.add(username);
				}
				return usernames;
			}
		};
		Connection conn = null;
		try {
			conn = createConnection();
			return qr.query(
					conn, 
					"SELECT USERNAME FROM USERS", 
					rsh);
		} catch (Exception ex) {
			logger.warn("PositiveID: Error retrieving users.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}
	
	/**
	 * Each row becomes a user through createUser inside the handler, so a subclass that overrides
	 * createUser changes these objects too. A failure gives null rather than an empty set.
	 */
	public Set<? extends User> getUsers()
	{
		QueryRunner qr = new QueryRunner();
		ResultSetHandler<Set<? extends User>> rsh = new ResultSetHandler<Set<? extends User>>() {

			public Set<? extends User> handle(ResultSet rs) throws SQLException {
				Set<User> users = new HashSet<User>();
				while (rs.next()) {
					User u = createUser(rs.getInt("USERID"), rs.getString("USERNAME")); 
					users.add(u);
				}
				return users;
			}
		};
		Connection conn = null;
		try {
			conn = createConnection();
			return qr.query(
					conn, 
					"SELECT USERID,USERNAME FROM USERS", 
					rsh);
		} catch (Exception ex) {
			logger.warn("PositiveID: Error retrieving users.", ex);
			return null;
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Only checks that the driver class loads and is a java.sql.Driver. Loading the class runs its
	 * static initializer, which is how JDBC drivers register with DriverManager. No connection is
	 * tried, so a wrong URL or password only shows up on the first query.
	 */
	public boolean open() {
		try {
			Object driverInstance = Class.forName( driver ).newInstance();
			if( !( driverInstance instanceof Driver ) )
			{
				logger.error( "Invalid JDBC driver: " + driver);
				return false;
			}
		
			logger.info( "JDBC driver loaded: " + driver);
		}
		catch( ClassNotFoundException e )
		{
			logger.error( "JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		}
		catch (InstantiationException e) {
			logger.error( "JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		} catch (IllegalAccessException e) {
			logger.error( "JDBC_DRIVER_LOAD_FAILED", e);
			return false;
		}

		return true;
	}

	
	/**
	 * The DEVICES delete relies on ON DELETE CASCADE, as in the MySQL schema, to clear the
	 * registration key, sub-devices, their attributes and the user links. Failures are only
	 * logged, so callers cannot tell whether the row was removed.
	 */
	public void removeDevice( Device device )
	{
		QueryRunner qr = new QueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			qr.update(conn, "DELETE FROM DEVICES WHERE DEVICEID = ?", device.getID() );
		} catch (Exception ex) {
			logger.warn("PositiveID: Error removing device.", ex);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Cascades to the user's device links as with devices, and errors are likewise only logged.
	 */
	public void removeUser( User user )
	{
		QueryRunner qr = new QueryRunner();
		Connection conn = null;
		try {
			conn = createConnection();
			qr.update(conn, "DELETE FROM USERS WHERE USERID = ?", user.getID() );
		} catch (Exception ex) {
			logger.warn("PositiveID: Error removing user.", ex);
		} finally {
			DbUtils.closeQuietly(conn);
		}
	}

	
	/**
	 * Setters only affect later calls; setDriver must run before open for the new driver to be
	 * loaded.
	 */
	public void setDriver(String driver) {
		this.driver = driver;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setUsername(String username) {
		this.username = username;
	}
}
