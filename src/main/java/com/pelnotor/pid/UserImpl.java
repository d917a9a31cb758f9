package com.pelnotor.pid;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.log4j.Logger;

public class UserImpl implements User {

	private int _id;
	
	private String _username;
	
	private final PidDatabase _database;

	/**
	 * Create/Store a logger
	 */
	private static final Logger logger = Logger.getLogger(UserImpl.class);
	
	/**
	 * Creates a user.
	 * 
	 * @param database - the database from which to construct this user
	 * @param id - the ID of the database user item
	 * @param username - the username of this user
	 */
	public UserImpl(PidDatabase database, int id, String username) {
		super();
		_database = database;
		_id = id;
		_username = username;
	}

	
	@Override
	public int getID() {
		return _id;
	}

	@Override
	public String getUsername() {
		return _username;
	}

	@Override
	public Set<? extends Device> getDevices() {
		// Create local variables
		QueryRunner queryRunner = new QueryRunner();
		ResultSetHandler<Set<? extends Device>> resultSetHandler = new ResultSetHandler<Set<? extends Device>>() {

			public Set<? extends Device> handle(ResultSet resultSet) throws SQLException {
				Set<Device> set = new HashSet<Device>();
				while(resultSet.next()) {
					int deviceID = resultSet.getInt("DEVICEID");
					set.add(_database.getDevice(deviceID, false));
				}
				return set;
			}
			
		};

		Connection connection = null;
		try {
			// Open the SQL connection that is used for the query
			connection = _database.createConnection();

			// Retrieve devices.
			final String queryString = "SELECT DEVICEID FROM USERDEVICES WHERE USERID = ?";
			return queryRunner.query(connection, queryString, this.getID(), resultSetHandler);
		} catch (Exception ex) {
			logger.warn("PositiveID: Error retrieving associated devices.", ex);
		} finally {
			DbUtils.closeQuietly(connection);
		}
		return null;
	}

	@Override
	public boolean associateDevice(Device device) {
		// Create local variables
		QueryRunner queryRunner = new QueryRunner();
		Connection connection = null;
		try {
			// Open the SQL connection that is used for the query
			connection = _database.createConnection();

			final String queryString = "INSERT INTO USERDEVICES (USERID, DEVICEID) VALUES (?, ?)";
			queryRunner.update(connection, queryString, this.getID(), device.getID());
			return true;
		} catch (Exception ex) {
			logger.warn("PositiveID: Error associating device.", ex);
			return false;
		} finally {
			DbUtils.closeQuietly(connection);
		}
	}

	@Override
	public boolean disassociateDevice(Device device) {
		// Create local variables
		QueryRunner queryRunner = new QueryRunner();
		Connection connection = null;
		try {
			// Open the SQL connection that is used for the query
			connection = _database.createConnection();

			final String queryString = "DELETE FROM USERDEVICES WHERE USERID = ? AND DEVICEID = ?";
			queryRunner.update(connection, queryString, this.getID(), device.getID());
			return true;
		} catch (Exception ex) {
			logger.warn("PositiveID: Error disassociating device.", ex);
			return false;
		} finally {
			DbUtils.closeQuietly(connection);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + _id;
		result = prime * result
				+ ((_username == null) ? 0 : _username.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserImpl other = (UserImpl) obj;
		if (_id != other._id)
			return false;
		if (_username == null) {
			if (other._username != null)
				return false;
		} else if (!_username.equals(other._username))
			return false;
		return true;
	}


}
