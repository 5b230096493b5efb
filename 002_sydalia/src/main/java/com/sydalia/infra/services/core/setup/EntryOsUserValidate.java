/*
 * Validation step with no response of its own that requires "os-user" to be non-empty, but only
 * when OS authentication is required. Its scope is the detected proxy plus, optionally, the
 * machine, instance and remote-without-authentication names, and "os-user" is added to it under
 * the same condition.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsUserValidate extends CollectionEntryNoResponse
{
	public EntryOsUserValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isAdditionalScopeRequiredForOsEntries())
		{
			addScope("collector-server-machine-name");
			addScope("instance-name");
			addScope("sqlserver-remote-without-authentication");
		}
	}

	protected boolean isScopeExist(boolean scopeParameter) throws PssInternalException
	{
		// On each check "os-user" is dropped first so the base scopes are tested alone; only if
		// they exist and authentication is required is it added back and the check repeated with
		// it.
		removeScope("os-user");
		if (!super.isScopeExist(scopeParameter))
			return false;
		
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isOsAuthenticationRequired(false))
			addScope("os-user");
		
		return super.isScopeExist(scopeParameter);
	}
	
	protected void execute() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isOsAuthenticationRequired(false))
			getParameters().validateNotEmpty("os-user");
	}
}
