package mssqlstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * A stand-in for Microsoft SQL Server, which cannot run here. This JDBC driver takes URLs that
 * begin with jdbc:mssqlstub: and hands each connection on to an H2 database in its SQL Server
 * mode, so that MSSqlDatabase's own SQL runs unchanged: jdbc:mssqlstub:mem:pid;DB_CLOSE_DELAY=-1
 * opens jdbc:h2:mem:pid;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;NON_KEYWORDS=VALUE. As SQL Server lists
 * only the database's own tables, the connection's metadata lists the tables of its own schema
 * alone, not H2's INFORMATION_SCHEMA.
 */
public class MsSqlStandInDriver implements Driver {

	private static final String PREFIX = "jdbc:mssqlstub:";

	private final Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new MsSqlStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Connection connection = h2.connect(
				"jdbc:h2:" + url.substring(PREFIX.length()) + ";MODE=MSSQLServer;NON_KEYWORDS=VALUE", info);
		return proxy(Connection.class, connection, (proxy, method, args) -> {
			Object result = call(connection, method, args);
			if (method.getName().equals("getMetaData")) {
				return proxy(DatabaseMetaData.class, result, (metaProxy, metaMethod, metaArgs) -> {
					if (metaMethod.getName().equals("getTables")) {
						metaArgs[1] = connection.getSchema();
					}
					return call(result, metaMethod, metaArgs);
				});
			}
			return result;
		});
	}

	private static <T> T proxy(Class<T> type, Object target, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}

	private static Object call(Object target, java.lang.reflect.Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
