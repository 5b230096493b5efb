/*
 * Collection entry for the "os-required" field, scoped to the detected proxy and, when extra scope
 * is requested, to the machine and instance names. Its value is not typed in but computed from the
 * setup process's OS authentication check.
 */
package com.sydalia.infra.services.core.setup;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOsRequired extends CollectionEntryDetectOneField
{
	public EntryOsRequired(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		if (osAuthentictionSetupProcess.isAdditionalScopeRequiredForOsEntries())
		{
			addScope("collector-server-machine-name");
			addScope("instance-name");
		}
	}

	protected String getRequiredField() throws PssInternalException
	{
		return "os-required";
	}
	
	protected String getValue() throws PssInternalException
	{
		InterfaceSetupProcessWithOsAuthetication osAuthentictionSetupProcess = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();
		// The check's boolean becomes the text "true" or "false", so the field only ever holds one
		// of those two strings.
		Boolean osRequired = Boolean.valueOf(osAuthentictionSetupProcess.isOsAuthenticationRequired(false));
		return osRequired.toString();
	}
}
