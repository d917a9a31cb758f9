package com.pelnotor.pid;

import java.util.Map;

/**
 * General interface for a device policy. This is used by classes that have to compare
 * possible devices against a policy.
 *
 */
public interface DevicePolicy {
	/**
	 * Implementations may remove entries from givenSubDevices; pass a map that can change.
	 */
	public boolean check(Map<String, ? extends SubDevice> givenSubDevices, Map<String, ? extends SubDevice> storedSubDevices);
}
