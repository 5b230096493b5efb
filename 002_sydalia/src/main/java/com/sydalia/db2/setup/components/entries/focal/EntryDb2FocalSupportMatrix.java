/*
 * Adapts the inherited EntrySupportMatrixForServerParameter to the DB2 focal component by naming
 * the parameter that holds the server machine name and returning the focal installation type; all
 * other behaviour comes from the base class.
 */
package com.sydalia.db2.setup.components.entries.focal;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2FocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
	// c'tor:
	public EntryDb2FocalSupportMatrix(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
	
	// implementation:
	public String getServerParameterName() throws PssInternalException
	{
		// The base class receives this parameter name, not its value.
		return "focal-server-machine-name";
	}

	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductDb2.TYPE_FOCAL;
	}
	
}
