/*
 * Checks the support matrix for the server named in the "collector-server-machine-name" parameter,
 * for the .NET collector installation type. The base class does the checking; this subclass only
 * supplies the installation type and the parameter name.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetAppTierSupportMatrix extends EntrySupportMatrixForServerParameter
{
	
	public EntryDotNetAppTierSupportMatrix(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductDotNet.TYPE_COLLECTOR;
	}
	
	/**
	 * This name must match the parameter that the detection and verification entries read and add
	 * as scope.
	 */
	public String getServerParameterName() throws PssInternalException
	{
		return "collector-server-machine-name";
	}
	
}
