package com.pelnotor.pid;

import java.util.Set;

public interface User {

	public int getID();

	public String getUsername();
	
	/**
	 * Get the list of devices that are registered to a user
	 */
	public Set<? extends Device> getDevices();

	/**
	 * Associate a Device with the current user
	 * 
	 * @param device
	 * @return false if the association failed
	 */
	public boolean associateDevice(Device device);

	/**
	 * Disassociate a Device with the current user
	 * 
	 * @param device
	 * @return false if the disassociation failed
	 */
	public boolean disassociateDevice(Device device);

	
}
