/*
 * Holds process-wide settings in one lazily created instance: an enabled flag, JDBC connection
 * values, and the factories that build the database and device policy objects. createPidDatabase
 * combines them. It asks the database factory for a new object and passes along each JDBC setting
 * that is neither null nor empty, so an unset value leaves the object's own default in place. The
 * database factory must be set before createPidDatabase is called, while a missing policy factory
 * is tolerated.
 */
package com.pelnotor.pid;

public final class PidConfiguration {
	private static PidConfiguration instance = null;
	
	//general attributes
	private boolean _enabled = false;
	
	//database attributes
	private String _jdbcURL = "jdbc:derby:pid;";
	private String _jdbcDriver = "";
	private String _jdbcUsername;
	private String _jdbcPassword;
	
	//factories
	private DevicePolicyFactory _policyFactory ;
	private PidDatabaseFactory _databaseFactory ;
			
	
	private PidConfiguration()
	{
		
	}

	public static PidConfiguration getInstance()
	{
		if (instance == null)
		{
			instance = new PidConfiguration();
		}
		return instance;
	}
	
	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public String getJdbcDriver() {
		return _jdbcDriver;
	}

	public void setJdbcDriver(String driver) {
		_jdbcDriver = driver;
	}

	public String getJdbcPassword() {
		return _jdbcPassword;
	}

	public void setJdbcPassword(String password) {
		_jdbcPassword = password;
	}

	public String getJdbcURL() {
		return _jdbcURL;
	}

	public void setJdbcURL(String url) {
		_jdbcURL = url;
	}

	public String getJdbcUsername() {
		return _jdbcUsername;
	}

	public void setJdbcUsername(String username) {
		_jdbcUsername = username;
	}

	public PidDatabaseFactory getPidDatabaseFactory()
	{
		return _databaseFactory;
	}
	
	public void setPidDatabaseFactory(PidDatabaseFactory factory)
	{
		_databaseFactory = factory;
	}
	
	public DevicePolicyFactory getDevicePolicyFactory()
	{
		return _policyFactory;
	}
	
	public void setDevicePolicyFactory(DevicePolicyFactory factory)
	{
		_policyFactory = factory;
	}
	
	public PidDatabase createPidDatabase(  ) {
		// Dereferences the factory without a check, so a NullPointerException is thrown if
		// setPidDatabaseFactory has not run.
		PidDatabase db = _databaseFactory.createPidDatabase();
		// An empty driver keeps the class name that the concrete database passed to its own
		// constructor, for example the MySQL one.
		if ((_jdbcDriver != null) && (!"".equals(_jdbcDriver)))
		{
			db.setDriver(_jdbcDriver);
		}
		
		if ((_jdbcURL != null) && (!"".equals(_jdbcURL)))
		{
			db.setUrl(_jdbcURL);
		}
		if ((_jdbcPassword != null) && (!"".equals(_jdbcPassword)))
		{
			db.setPassword(_jdbcPassword);
		}
		if ((_jdbcUsername != null) && (!"".equals(_jdbcUsername)))
		{
			db.setUsername(_jdbcUsername);
		}
		
		return db;
	}

	public DevicePolicy createDevicePolicy(  ) {
		// Unlike createPidDatabase, a missing policy factory gives null here rather than an
		// exception.
		return (_policyFactory != null)? _policyFactory.createPolicy() : null ;
	}
}
