package com.pelnotor.pid;

/**
 * Singleton factory class responsible for producing instances of the
 * Derby PositiveId database.
 *
 */
public class InternalPidDatabaseFactory implements PidDatabaseFactory {

	private static PidDatabaseFactory _instance = null;
	
	/**
	 * Created on first call and shared afterwards; createPidDatabase still returns a new database
	 * per call.
	 */
	public static PidDatabaseFactory getInstance() {
		if (_instance == null) {
			_instance = new InternalPidDatabaseFactory();
		}
		return _instance;
	}
	
	private InternalPidDatabaseFactory() {}
	
	public PidDatabase createPidDatabase() {
		return new InternalDatabase();
	}

}
