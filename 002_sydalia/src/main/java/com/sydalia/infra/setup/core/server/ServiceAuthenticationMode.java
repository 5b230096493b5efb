/*
 * Defines the two fixed authentication-mode values as I3Enum instances registered under this
 * class, and looks them up by their string code. Both static lookups resolve the class object once
 * and keep it in one shared static field.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.shared.util.enums.base.I3Enum;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;

/**
 * Service authentication mode enumeration
 * 
 */
public class ServiceAuthenticationMode extends I3Enum {

	public static final ServiceAuthenticationMode LOCAL_SYSTEM = new ServiceAuthenticationMode("localsystem");
	public static final ServiceAuthenticationMode USER = new ServiceAuthenticationMode("user");

	private static Class cachedEnumType;

	private ServiceAuthenticationMode(String value) {
		super(ServiceAuthenticationMode.class, value);
	}

	public static ServiceAuthenticationMode getEnumByName(String value) throws PssInternalException {

		Class enumType = cachedEnumType;
		if (enumType == null) {
			// The component type of an empty ServiceAuthenticationMode array is
			// ServiceAuthenticationMode.class itself. Concurrent first calls may each compute it,
			// but they all store the same class.
			enumType = new ServiceAuthenticationMode[0].getClass().getComponentType();
			cachedEnumType = enumType;
		}

		return (ServiceAuthenticationMode) I3Enum.getEnumByValue(enumType, value);
	}

	public static Collection<String> getValidCodes() {

		Class enumType = cachedEnumType;
		if (enumType == null) {
			enumType = new ServiceAuthenticationMode[0].getClass().getComponentType();
			cachedEnumType = enumType;
		}

		return I3Enum.getValidCodes(enumType);
	}

}
