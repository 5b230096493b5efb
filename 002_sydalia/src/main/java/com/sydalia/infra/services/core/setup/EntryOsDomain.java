/*
 * Collection entry for the "os-domain" field, scoped to the detected proxy and, when the setup
 * process asks for extra scope on OS entries, to the collector server machine and instance names
 * as well. The entry is enabled, and its value may be edited, only while the process's OS
 * authentication check passes.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsDomain extends CollectionEntryDetectOneField
{
	public EntryOsDomain(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		
		// The cast requires the setup process to implement
		// InterfaceSetupProcessWithOsAuthetication, or construction fails with a
		// ClassCastException.
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isAdditionalScopeRequiredForOsEntries())
		{
			addScope("collector-server-machine-name");
			addScope("instance-name");
		}
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "os-domain";
	}
	
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	protected boolean isEnabled() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		// This check is called with true, whereas the validate entries and the service worker call
		// it with false.
		return osAuthentictionSetupProcess.isOsAuthenticationRequired(true);
	}
}
