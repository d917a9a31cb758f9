/*
 * Builds a database object; the configuration keeps one of these to choose the backend.
 */
package com.pelnotor.pid;

public interface PidDatabaseFactory
{
	PidDatabase createPidDatabase( );
}
