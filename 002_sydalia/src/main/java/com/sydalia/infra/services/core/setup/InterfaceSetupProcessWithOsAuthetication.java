package com.sydalia.infra.services.core.setup;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A setup process whose collector runs as a service that may need an OS account.
 */
public interface InterfaceSetupProcessWithOsAuthetication
{
	/**
	 * @param isCheckForIgnorleMode whether the check is made for the ignore mode of the process
	 */
	boolean isOsAuthenticationRequired(boolean isCheckForIgnorleMode) throws PssInternalException;

	/**
	 * @return true when the OS entries are asked in a scope of their own
	 */
	boolean isAdditionalScopeRequiredForOsEntries() throws PssInternalException;

	/**
	 * The service that the OS account is set for, when one is required.
	 */
	String getCollectorServiceName() throws PssInternalException;
}
