/*
 * Fixed-value device served by ShippingDatabase: it always reports ID 1, keeps no state and
 * accepts any sub-devices, so PidXML.register reports PASS with DeviceID 1.
 */
package com.pelnotor.pid;

import com.pelnotor.utility.RegistrationKey;

import java.util.Map;
import java.util.TreeMap;

/**
 * A stub device for "shipping" mode; every method returns fixed values.
 */
public class ShippingDevice implements Device {

	@Override
	public String generateRegistrationKey() {
		return RegistrationKey.generate(1);
	}

	@Override
	public int getID() {
		return 1;
	}

	@Override
	public String getLastAuthSessionID() {
		return null;
	}

	@Override
	public String getLastAuthSource() {
		return null;
	}

	@Override
	public long getLastAuthTime() {
		return 0;
	}

	@Override
	public String getRegistrationKey() {
		return "";
	}

	@Override
	public Map<String, ? extends SubDevice> getSubDevices() {
		// Returns a fresh empty map on each call, so PidXML.authenticate compares no keys and
		// success rests only on any configured policy.
		return new TreeMap<String, SubDevice>();
	}

	@Override
	public void removeRegistrationKey() {
		return;
	}

	@Override
	public void setLastAuth(long timestamp, String address, String sessionID) {
		return;
	}

	@Override
	public boolean setSubDevices(Map<String, ? extends SubDevice> subDevices) {
		return true;
	}

}
