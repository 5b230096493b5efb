/*
 * Plugs the J2EE collector into the shared support-matrix entry. The constructor hands the setup
 * process to the base class, and both overrides return fixed values: the collector installation
 * type, and the name of the parameter that holds the server machine name.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeAppTierSupportMatrix extends EntrySupportMatrixForServerParameter
{
	public EntryJ2eeAppTierSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	/**
	 * @return component installation type
	 */
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductJ2ee.TYPE_COLLECTOR;
	}
	/**
	 * @return parameter name that holds the server name
	 */
	public String getServerParameterName() throws PssInternalException
	{
		// This is the same parameter that EntryJ2eeDetectedApplicationInstance scopes on and reads
		// to find its server.
		return "collector-server-machine-name";
	}
}
