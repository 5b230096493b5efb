package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The Siebel enterprise name (the instance name of the tier), offering what the system details entry detected.
 */
public class EntrySiebelGetInstanceName extends EntrySiebelGetDetected
{
	public EntrySiebelGetInstanceName(SetupProcess setupProcess, boolean oracleEnvironment) throws PssInternalException
	{
		super(setupProcess, oracleEnvironment);
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}

	protected String getValue() throws PssInternalException
	{
		// Set by EntrySiebelGetSystemDetails when its script reports a name ending in
		// enterprise-name.
		return getParameters().getParameterValue(EntrySiebelGetSystemDetails.PARAMETER_DETECTED_SIEBEL_ENTERPRISE_NAME, false);
	}
}
