/*
 * Gives the base support-matrix entry its two inputs: the name of the parameter that holds the
 * server, and the web focal component type.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Support matrix check for the web focal component, keyed on the focal server machine name.
 */
public class EntryWebFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
	// c'tor:
	public EntryWebFocalSupportMatrix(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	// implementation:
	public String getServerParameterName() throws PssInternalException
	{
		// This is the parameter name, not the server name itself. The value is read under this
		// name.
		return "focal-server-machine-name";
	}

	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductWeb.TYPE_FOCAL;
	}
	
}
