package com.pelnotor.pid;

import java.util.Map;

/**
 * Implements the DevicePolicy interface. Two devices are compared individually based on the 
 * SubDevice type.
 *
 */
public abstract class DevicePolicyImpl implements DevicePolicy {

	/**
	 * Compare and check a device against a given (stored) device against all the stated Types.
	 * All stored devices of a required type must be present in the given device for a match.
	 */
	public boolean check(Map<String, ? extends SubDevice> givenSubDevices, Map<String, ? extends SubDevice> storedSubDevices) {
		// Check each type of device
		for (SubDevice.Type type : SubDevice.Type.values()) {
			// Entries of types that are not required are removed from givenSubDevices, so the
			// caller's map changes. Types run in enum order, and a failure returns before later
			// types are removed.
			if (IsRequired(type)) {
				// This type is required for policy checks
				if (!checkSubDevices(givenSubDevices, storedSubDevices, type)) {
					return false;
				}
			} else {
				// The check doesn't require this type of device. Remove any devices of this type
				removeSubDevices(givenSubDevices, type);
			}
		}
		
		return true;
	}
	
	protected abstract boolean IsRequired(SubDevice.Type type);
	
	/**
	 * Names run type_0, type_1 and onward; the scan stops at the first missing index, so names
	 * after a gap are ignored. Extra given devices of this type do not fail the match.
	 */
	private boolean checkSubDevices(Map<String, ? extends SubDevice> givenSubDevices,
			Map<String, ? extends SubDevice> storedSubDevices, SubDevice.Type type) {
		int i = 0;
		String deviceName = type.toString() + "_" + i; 
		SubDevice storedNext = storedSubDevices.get(deviceName);
		while (storedNext != null) {
			// There is another device of this type
			if (givenSubDevices.get(deviceName) == null) {
				// Not found in given devices, no match
				return false;
			} else {
				// Found match for this device, continue on with the next device of this type
				i++;
				deviceName = type.toString() + "_" + i; 
				storedNext = storedSubDevices.get(deviceName);
			}
		}
		
		return true;
	}
	
	private void removeSubDevices(Map<String, ? extends SubDevice> givenSubDevices, SubDevice.Type type) {
		// Iterate over all devices of a type and remove them from the map
		int i = 0;
		String deviceName = type.toString() + "_" + i; 
		while (givenSubDevices.containsKey(deviceName)) {
			givenSubDevices.remove(deviceName);
			i++;
			deviceName = type.toString() + "_" + i;
		}
	}
}
