package com.pelnotor.pid;

/**
 * Singleton factory class responsible for producing instances of the
 * Microsoft SQL Server PositiveId database.
 *
 */
public class MsSqlDatabaseFactory implements PidDatabaseFactory {

	private static PidDatabaseFactory _instance = null;
	
	/**
	 * Created on first call and shared afterwards; createPidDatabase still returns a new database
	 * per call.
	 */
	public static PidDatabaseFactory getInstance() {
		if (_instance == null) {
			_instance = new MsSqlDatabaseFactory();
		}
		return _instance;
	}
	
	private MsSqlDatabaseFactory() {}
	
	public PidDatabase createPidDatabase() {		
		return new MSSqlDatabase();
	}

}
