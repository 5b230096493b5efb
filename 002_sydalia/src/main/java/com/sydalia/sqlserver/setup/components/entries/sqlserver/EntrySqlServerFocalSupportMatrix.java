/*
 * Runs the support-matrix check from its base class for the SQL Server focal component type. It
 * tells the base which installation type to check and which setup parameter holds the server's
 * machine name.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Entry that checks the support matrix.<br>
 * <br>
 *
 */
public class EntrySqlServerFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{

	public EntrySqlServerFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
	{
		return RegisteredProductSqlServer.TYPE_FOCAL;
	}
	
	/**
	 * Names the setup parameter whose value identifies the server that the matrix is checked
	 * against.
	 */
	public String getServerParameterName() throws PssInternalException
	{
	    return "focal-server-machine-name";
	}

}
