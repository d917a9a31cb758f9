/*
 * Builds device policies whose required-type check reads the set of sub-device types held by this
 * factory, so every policy it creates consults that same set.
 */
package com.pelnotor.pid;

import java.util.Set;

/**
 * Creates device policies that require the given sub-device types.
 */
public class DevicePolicyFactoryImpl implements DevicePolicyFactory {

	private final Set<SubDevice.Type> _requiredTypes;

	public DevicePolicyFactoryImpl(Set<SubDevice.Type> requiredTypes) {
		_requiredTypes = requiredTypes;
	}

	public DevicePolicy createPolicy() {
		return new DevicePolicyImpl() {
			protected boolean IsRequired(SubDevice.Type type) {
				return _requiredTypes.contains(type);
			}
		};
	}
}
