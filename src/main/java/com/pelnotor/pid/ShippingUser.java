/*
 * Fixed-value user with ID 1 and no devices, whose association calls always return true and store
 * nothing; each getDevices call returns a new empty set.
 */
package com.pelnotor.pid;

import java.util.Set;
import java.util.TreeSet;

public class ShippingUser implements User {

	@Override
	public boolean associateDevice(Device device) { 
		return true;
	}

	@Override
	public boolean disassociateDevice(Device device) {
		return true;
	}

	@Override
	public Set<? extends Device> getDevices() {
		return new TreeSet<Device>();
	}

	@Override
	public int getID() {
		return 1;
	}

	@Override
	public String getUsername() {
		return "";
	}

}
