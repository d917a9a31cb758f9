package com.pelnotor.pid;

/**
 * Factory for creating a Device Policy.
 * 
 * 
 */
public interface DevicePolicyFactory {
	/**
	 * Returns a policy for comparing given subdevices with stored ones.
	 */
	public DevicePolicy createPolicy();
}
