/*
 * Plugs the Oracle collector into the shared support-matrix check for a server parameter. This
 * class supplies only two values: the collector installation type, and the name of the parameter
 * that holds the collector server machine.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleCollectorServerValidate extends EntrySupportMatrixForServerParameter
{
	public EntryOracleCollectorServerValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductOracle.TYPE_COLLECTOR;
	}
	
	/**
	 * The name must match the parameter that EntryOracleClusterName and
	 * EntryOracleConnectionPoolServer also scope on.
	 */
	public String getServerParameterName() throws PssInternalException
	{
		return "collector-server-machine-name";
	}
}
