/*
 * Validation step with no response of its own that requires "os-domain" to be non-empty, but only
 * when OS authentication is required. Its scope is the detected proxy plus, optionally, the
 * machine, instance and remote-without-authentication names, and "os-domain" joins it under the
 * same condition as the validation.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsDomainValidate extends CollectionEntryNoResponse
{
	public EntryOsDomainValidate(SetupProcess setupProcess) throws PssInternalException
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
		// The scope is rebuilt on each check. "os-domain" is first removed so the base scopes are
		// tested on their own, then re-added only if authentication is required, and the check
		// runs a second time with it included.
		removeScope("os-domain");
		if (!super.isScopeExist(scopeParameter))
			return false;
		
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isOsAuthenticationRequired(false))
			addScope("os-domain");
		
		return super.isScopeExist(scopeParameter);
	}
	
	protected void execute() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isOsAuthenticationRequired(false))
			getParameters().validateNotEmpty("os-domain");
	}
}
