/*
 * Offers the Siebel path that EntrySiebelGetSystemDetails detected as the value of the tier's path
 * parameter, on proxies of one database technology only.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

/**
 * The Siebel installation path, offering what the system details entry detected.
 */
public class EntrySiebelGetPath extends EntrySiebelGetDetected
{
	/**
	 * With oracleEnvironment true the entry applies to Oracle proxies, with false to SQL Server
	 * ones; on others invoke returns null and the entry is not mandatory.
	 */
	public EntrySiebelGetPath(SetupProcess setupProcess, boolean oracleEnvironment) throws PssInternalException
	{
		super(setupProcess, oracleEnvironment);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessTierSiebel.PARAMETER_SIEBEL_PATH;
	}

	protected String getValue() throws PssInternalException
	{
		return getParameters().getParameterValue(EntrySiebelGetSystemDetails.PARAMETER_DETECTED_SIEBEL_PATH, false);
	}
}
