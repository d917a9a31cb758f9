/*
 * Persists one device's data over JDBC, keyed by its integer ID, in the REGISTRATIONKEYS,
 * SUBDEVICES, ATTRIBUTES and DEVICES tables. Every data method opens its own connection from the
 * PidDatabase and closes it in a finally block, so no connection outlives a call. Failures are
 * logged and turned into null, false, 0 or a silent return rather than thrown. Equality depends
 * only on the ID.
 */
package com.pelnotor.pid;

import com.pelnotor.utility.RegistrationKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayHandler;
import org.apache.log4j.Logger;

/**
 * A specific class for accessing a Device object.
 */
public class DeviceImpl implements Device {

    /**
     * Used in every WHERE clause and insert; nothing here checks that a DEVICES row with this ID
     * exists.
     */
    private int _id;
    private final PidDatabase _database;
    private static final Logger logger = Logger.getLogger(DeviceImpl.class);

    public DeviceImpl(PidDatabase database, int id) {
        _database = database;
        _id = id;
    }

    public int getID() {
        return _id;
    }

    /**
     * Returns the key only once exactly one row is stored; a null from RegistrationKey.generate,
     * any other row count or an SQLException gives null. Because DEVICEID is the primary key of
     * REGISTRATIONKEYS in the table schema, a device that already has a key fails the insert, so
     * removeRegistrationKey must come first.
     */
    public String generateRegistrationKey() {
        QueryRunner queryRunner = new QueryRunner();

        // Generate a registration key
        String registrationKey = RegistrationKey.generate(_id);
        if (registrationKey == null)
            return null;

        Connection connection = null;

        try {
            connection = _database.createConnection();
            int keysCreated = queryRunner.update(connection, "INSERT INTO REGISTRATIONKEYS (DEVICEID, REGKEY) VALUES (?, ?)", new Object[]{_id, registrationKey});
            if (keysCreated != 1) {
                return null;
            }
            return registrationKey;
        } catch (SQLException se) {
            logger.error("PositiveID: Error setting registration key.", se);
            return null;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Reads the first column of the first matching row; a device with no key yields null through
     * either the null check or the caught exception.
     */
    public String getRegistrationKey() {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;

        try {
            connection = _database.createConnection();
            Object[] results = queryRunner.query(connection, "SELECT REGKEY FROM REGISTRATIONKEYS WHERE DEVICEID = ?",
                    _id, new ArrayHandler());
            if (results == null) {
                return null;
            } else {
                return (String) results[0];
            }
        } catch (Exception se) {
            logger.warn("PositiveID: Error retrieving registration key.", se);
            return null;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Deletes every key row for the device; deleting none is not an error, and failures are only
     * logged, so callers cannot detect them.
     */
    public void removeRegistrationKey() {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;

        try {
            connection = _database.createConnection();
            queryRunner.update(connection, "DELETE FROM REGISTRATIONKEYS WHERE DEVICEID = ?", _id);
        } catch (Exception e) {
            logger.warn("PositiveID: Error removing registration key.", e);
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Inserts all subdevices and their attributes as one transaction, committed only if each
     * insert adds one row and each subdevice yields a generated key; otherwise all is rolled back
     * and false returned. Existing rows are not removed first, so a second call adds duplicates.
     * An empty map commits nothing and returns true; a null map fails inside the try and returns
     * false.
     */
    public boolean setSubDevices(Map<String, ? extends SubDevice> subDevices) {
        boolean success = true;
        PreparedStatement insertStatement = null;
        PreparedStatement insertAttributeStatement = null;

        Connection connection = null;
        try {
            connection = _database.createConnection();
            connection.setAutoCommit(false);

            // Generated keys are needed because each ATTRIBUTES row references the identity
            // SUBDEVICEID the database assigns here.
            insertStatement = connection.prepareStatement("INSERT INTO SUBDEVICES (DEVICEID, NAME, HASH) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
            insertAttributeStatement = connection.prepareStatement("INSERT INTO ATTRIBUTES (SUBDEVICEID, NAME, VALUE) VALUES (?, ?, ?)");

            for (String subDeviceName : subDevices.keySet()) {
                SubDevice s = subDevices.get(subDeviceName);

                insertStatement.setInt(1, _id); // DeviceID
                insertStatement.setString(2, subDeviceName); // SubDeviceName
                insertStatement.setString(3, s.getKey()); // Hash

                // Execute the statement and retrieve the subdevice ID
                int inserts = insertStatement.executeUpdate();
                ResultSet generatedKeys = insertStatement.getGeneratedKeys();

                if (inserts == 1 && generatedKeys.next()) {
                    // Record generated
                    long subDeviceId = generatedKeys.getLong(1);
                    DbUtils.close(generatedKeys);

                    // Insert attributes
                    Map<String, String> attributes = s.getAttributes();
                    for (String name : attributes.keySet()) {
                        insertAttributeStatement.setLong(1, subDeviceId);
                        insertAttributeStatement.setString(2, name);
                        insertAttributeStatement.setString(3, attributes.get(name));
                        inserts = insertAttributeStatement.executeUpdate();

                        if (inserts != 1) {
                            success = false;
                            // This leaves only the attribute loop; later subdevices are still
                            // inserted, but success stays false, so the rollback undoes them too.
                            break;
                        }
                    }
                } else {
                    DbUtils.close(generatedKeys);
                    success = false;
                    break;
                }
            }
        } catch (Exception e) {
            logger.warn("PositiveID: Error setting device subdevices.", e);
            success = false;
        } finally {
            DbUtils.closeQuietly(insertStatement);
            DbUtils.closeQuietly(insertAttributeStatement);
        }

        // Any exception, including one from createConnection, reaches here with success false, so
        // the rollback branch runs; both branches close the connection.
        if (success) {
            DbUtils.commitAndCloseQuietly(connection);
        } else {
            DbUtils.rollbackAndCloseQuietly(connection);
        }
        return success;
    }

    /**
     * Rebuilds the map from one inner join of SUBDEVICES and ATTRIBUTES, one row per attribute, so
     * a subdevice with no attributes is not returned. Gives an empty map when nothing matches and
     * null on a database error.
     */
    public Map<String, ? extends SubDevice> getSubDevices() {
        QueryRunner queryRunner = new QueryRunner();
        ResultSetHandler<Hashtable<String, SubDevice>> rsh = new ResultSetHandler<Hashtable<String, SubDevice>>() {
            public Hashtable<String, SubDevice> handle(ResultSet rs) throws SQLException {
                Hashtable<String, SubDevice> results = new Hashtable<String, SubDevice>();

                // DBINDEX: SUBDEVICE:SUBDEVICEID 1
                // DBINDEX: SUBDEVICE:DEVICEID 2
                // DBINDEX: SUBDEVICE:NAME 3
                // DBINDEX: SUBDEVICE:HASH 4
                // DBINDEX: ATTRIBUTE:SUBDEVICEID 5
                // DBINDEX: ATTRIBUTE:NAME 6
                // DBINDEX: ATTRIBUTE:VALUE 7

                SubDevice current;
                String currentName;
                // Rows are grouped by name: (x_0, hash h, a=1) and (x_0, hash h, b=2) become one
                // SubDevice x_0 with attributes a and b. If two subdevice rows share a name, the
                // first hash read is kept and their attributes merge.
                while (rs.next()) {
                    // Indexes follow SELECT * order, SUBDEVICES columns then ATTRIBUTES columns;
                    // reordering either table's columns breaks these reads.
                    currentName = rs.getString(3);
                    current = results.get(currentName);
                    if (current == null) {
                        // New subdevice
                        current = new SubDevice(currentName, rs.getString(4));
                        results.put(currentName, current);
                    }
                    current.addAttribute(rs.getString(6), rs.getString(7));
                }
                return results;
            }
        };

        Connection connection = null;

        try {
            connection = _database.createConnection();
            return queryRunner.query(connection, "SELECT * FROM SUBDEVICES INNER JOIN ATTRIBUTES "
                    + "ON SUBDEVICES.SUBDEVICEID = ATTRIBUTES.SUBDEVICEID "
                    + "WHERE SUBDEVICES.DEVICEID = ?", _id, rsh);
        } catch (Exception se) {
            logger.error("PositiveID: Retrieving subdevices failed.", se);
            return null;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * t is milliseconds since the epoch, as Timestamp takes it. If no row has this ID nothing
     * changes, and errors, such as a source longer than its column, are only logged.
     */
    public void setLastAuth(long t, String source, String sessionID) {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;

        try {
            connection = _database.createConnection();

            queryRunner.update(connection, "UPDATE DEVICES SET LASTAUTHTIME = ?, LASTAUTHSOURCE = ?, LASTAUTHSESSION = ? "
                    + "WHERE DEVICEID = ?", new Object[]{new Timestamp(t), source, sessionID, _id});
        } catch (Exception e) {
            logger.warn("PositiveID: Error setting authentication details.", e);
        } finally {
            DbUtils.closeQuietly(connection);
        }

    }

    /**
     * Returns milliseconds since the epoch, or 0 when the query fails or finds no row, so 0 also
     * signals a missing device.
     */
    public long getLastAuthTime() {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;
        try {
            connection = _database.createConnection();
            Object[] results = queryRunner.query(connection,
                    "SELECT LASTAUTHTIME FROM DEVICES WHERE DEVICEID = ?",
                    _id, new ArrayHandler());

            return ((Timestamp) results[0]).getTime();
        } catch (Exception e) {
            logger.warn("PositiveID: Error retrieving last authentication time.", e);
            return 0L;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Gives null when the query fails or no row has this ID.
     */
    public String getLastAuthSource() {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;
        try {
            connection = _database.createConnection();
            Object[] results = queryRunner.query(connection,
                    "SELECT LASTAUTHSOURCE FROM DEVICES WHERE DEVICEID = ?",
                    _id, new ArrayHandler());

            return (String) results[0];
        } catch (Exception e) {
            logger.warn("PositiveID: Error retrieving last authentication source.", e);
            return null;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Same pattern as getLastAuthSource, for LASTAUTHSESSION.
     */
    public String getLastAuthSessionID() {
        QueryRunner queryRunner = new QueryRunner();
        Connection connection = null;
        try {
            connection = _database.createConnection();
            Object[] results = queryRunner.query(connection,
                    "SELECT LASTAUTHSESSION FROM DEVICES WHERE DEVICEID = ?",
                    _id, new ArrayHandler());

            return (String) results[0];
        } catch (Exception e) {
            logger.warn("PositiveID: Error retrieving last authentication session ID.", e);
            return null;
        } finally {
            DbUtils.closeQuietly(connection);
        }
    }

    /**
     * Depends only on _id, matching equals; for ID 5 the hash is 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _id;
        return result;
    }

    /**
     * Equal when the classes match and the IDs agree, whatever database each instance holds;
     * because getClass is compared, a subclass instance never equals a DeviceImpl.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceImpl other = (DeviceImpl) obj;
        if (_id != other._id) {
            return false;
        }
        return true;
    }
}
