/*
 * Collection entry for the "process-name" field. The field can be edited only when the current
 * "type" parameter equals the general code.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetProcessName extends CollectionEntryDetectOneField
{
	
	public EntryDotNetProcessName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "process-name";
	}
	
	protected boolean isAllowEditChange() throws PssInternalException
	{
		// Any other value refuses editing. For example, type "web" returns false, so a web
		// instance's process name cannot be edited.
		String entryType = getParameters().getParameterValue("type", true);
		
		if (DotNetInstanceType.GENERAL.equals(entryType) == true)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
}
