/*
 * Declares what a device exposes: its numeric ID, one registration key, a named map of subdevices,
 * and the time, source and session ID of its last authentication.
 */
package com.pelnotor.pid;

import java.util.Map;

/**
 * Defines the interface for accessing a Device object.
 */
public interface Device {
	public int getID();

	public String generateRegistrationKey();

	public String getRegistrationKey();

	public void removeRegistrationKey();

	public boolean setSubDevices(Map<String, ? extends SubDevice> subDevices);

	public Map<String, ? extends SubDevice> getSubDevices();

	public void setLastAuth(long t, String source, String sessionID);

	public long getLastAuthTime();

	public String getLastAuthSource();

	public String getLastAuthSessionID();
}
