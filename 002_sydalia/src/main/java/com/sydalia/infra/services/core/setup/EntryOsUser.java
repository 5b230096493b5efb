/*
 * Collection entry for the "os-user" field, scoped to the detected proxy and, when the setup
 * process asks for extra scope on OS entries, to the collector server machine and instance names
 * too. The entry is enabled and editable only while the OS authentication check, called with true,
 * passes.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsUser extends CollectionEntryDetectOneField
{

	public EntryOsUser(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		
		// The setup process must implement InterfaceSetupProcessWithOsAuthetication, or this cast
		// throws a ClassCastException.
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isAdditionalScopeRequiredForOsEntries())
		{
			addScope("collector-server-machine-name");
			addScope("instance-name");
		}
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "os-user";
	}
	
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	protected boolean isEnabled() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		return osAuthentictionSetupProcess.isOsAuthenticationRequired(true);
	}
}
