package com.pelnotor.pid;

public class ShippingDatabaseFactory implements PidDatabaseFactory {
	
	/**
	 * The singleton instance
	 */
	private static ShippingDatabaseFactory _instance = null;

	/**
	 * Returns the lazily created instance.
	 * 
	 * @return the singleton instance
	 */
	public static ShippingDatabaseFactory getInstance() {
		if (_instance == null) {
			_instance = new ShippingDatabaseFactory();
		}
		return _instance;
	}

	/**
	 * Default constructor. 
	 */
	private ShippingDatabaseFactory() {
	}
	
	@Override
	public PidDatabase createPidDatabase() {
		return new ShippingDatabase();
	}

}
