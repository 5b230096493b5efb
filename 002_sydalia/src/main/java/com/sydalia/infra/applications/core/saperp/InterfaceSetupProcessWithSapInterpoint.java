package com.sydalia.infra.applications.core.saperp;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A database tier setup process that can install the SAP interpoint add-on: it names the
 * parameters in which it holds the SAP system's connection details.
 */
public interface InterfaceSetupProcessWithSapInterpoint
{
	/**
	 * Each method returns the name of a process parameter, not its value.
	 */
	String getParameterNameClientId() throws PssInternalException;

	String getParameterNameApplicationServer() throws PssInternalException;

	String getParameterNameSystemNumber() throws PssInternalException;

	String getParameterNameSystemName() throws PssInternalException;

	String getParameterNameSapUser() throws PssInternalException;

	/**
	 * The parameter named here holds the SAP password in encrypted form.
	 */
	String getParameterNameSapEncryptedPassword() throws PssInternalException;

	/**
	 * @return the flag parameter that says the add-on is installed
	 */
	String getParameterNameAddonInstalled() throws PssInternalException;
}
