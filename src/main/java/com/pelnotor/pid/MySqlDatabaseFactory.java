/*
 * Lazily creates one shared factory, which builds a new MySQL-backed database object, not yet
 * opened, on each request.
 */
package com.pelnotor.pid;

public class MySqlDatabaseFactory implements PidDatabaseFactory
{
	
	private static PidDatabaseFactory _instance = null;
	
	public static PidDatabaseFactory getInstance()
	{
		if (_instance == null)
		{
			_instance = new MySqlDatabaseFactory();
		}
		return _instance;
	}
	
	private MySqlDatabaseFactory()
	{	
	}
	
	public PidDatabase createPidDatabase()
	{
		return new MySqlDatabase();
	}
}
