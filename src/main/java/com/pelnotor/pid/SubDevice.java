/*
 * Holds one sub-device's name, key and attribute map. RequestParser builds one per device element
 * and keys it by name, and PidXML.authenticate looks up stored entries by that name and compares
 * keys with equals.
 */
package com.pelnotor.pid;

import java.util.Hashtable;
import java.util.Map;

/**
 * Represents a sub-device of a registered device.
 */
public class SubDevice {

	/**
	 * Constructor
	 */
	public SubDevice(String name, String key) {

		_name = name;
		_key = key;

		_attributes = new Hashtable<String, String>();
	}

	public SubDevice(String name, String key,
			Map<String, String> attributes) {

		_name = name;
		_key = key;
		// The map is kept by reference, not copied, so the caller's later changes show here and
		// addAttribute writes into it; a null map makes addAttribute throw.
		_attributes = attributes;
	}

	public String getName() {

		return _name;
	}

	public String getKey() {

		return _key;
	}

	/**
	 * Adds an attribute.
	 */
	public void addAttribute(String attributeName, String value) {

		_attributes.put(attributeName, value);
	}

	public Map<String, String> getAttributes() {
		return _attributes;
	}

	public enum Type {
		/**
		 * PidXML.init turns each trimmed entry of the requiredSubDevices init-param into one of
		 * these with valueOf, so the spelling must match exactly.
		 */
		BIOS, On_Board_Device, Processor, System_Enclosure, Network_Adapter, Network_Adapter_Configuration, Desktop_Monitor, Computer_System, Base_Board, Pointing_Device, Keyboard, Operating_System, Fixed_Drive, CDROM_Drive
	}

	/**
	 * Returns a string representation of the model's property values.
	 */
	@Override
	public String toString() {

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("SubDevice: \n");
		stringBuffer.append("\tName: ").append(_name).append("\n");
		stringBuffer.append("\tKey: ").append(_key).append("\n");
		stringBuffer.append("\tAttributes: ").append(_attributes)
				.append("\n");
		return stringBuffer.toString();
	}

	/**
	 * The device name
	 */
	private String _name;

	/**
	 * The device key
	 */
	private String _key;

	/**
	 * The device attributes.
	 */
	private Map<String, String> _attributes;
}
