/*
 * Collection entry for the "os-encrypted-password" field, scoped to the detected proxy and, when
 * the setup process asks for extra scope on OS entries, to the collector server machine and
 * instance names. It is enabled, and editable, only while the process's OS authentication check,
 * called with true, passes.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsPassword extends CollectionEntryDetectOneField
{
	public EntryOsPassword(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		
		// Casting here means the setup process must implement
		// InterfaceSetupProcessWithOsAuthetication, or a ClassCastException ends construction.
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isAdditionalScopeRequiredForOsEntries())
		{
			addScope("collector-server-machine-name");
			addScope("instance-name");
		}
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "os-encrypted-password";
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
