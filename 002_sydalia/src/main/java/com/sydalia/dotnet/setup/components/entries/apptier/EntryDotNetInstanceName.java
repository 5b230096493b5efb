/*
 * Collection entry for the "instance-name" field, the field the detection entry maps the script's
 * default-instance-name to. The base class handles detecting this one field.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetInstanceName extends CollectionEntryDetectOneField
{
	
	public EntryDotNetInstanceName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	protected String getRequiredField() throws PssInternalException
	{
		return "instance-name";
	}
	
}
