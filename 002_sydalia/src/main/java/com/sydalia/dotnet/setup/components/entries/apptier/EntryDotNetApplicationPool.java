/*
 * Collection entry for the "application-pool" field. The base class detects the single field, and
 * getValue supplies an empty string as its value.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetApplicationPool extends CollectionEntryDetectOneField
{
	
	public EntryDotNetApplicationPool(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "application-pool";
	}
	
	protected String getValue() throws PssInternalException
	{
		return "";
	}
	
}
