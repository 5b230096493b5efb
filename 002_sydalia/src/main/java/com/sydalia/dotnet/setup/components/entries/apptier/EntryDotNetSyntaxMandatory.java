/*
 * Syntax-priority check run over the type and process-name scope. It requires process-name and
 * type to be present and type to be one of the valid instance codes, and it requires
 * application-name when type is web.
 */
package com.sydalia.dotnet.setup.components.entries.apptier;

import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDotNetSyntaxMandatory extends CollectionEntryNoResponse
{
	
	public EntryDotNetSyntaxMandatory(SetupProcess process) throws PssInternalException
	{
		super(process);
		
		addScope("type");
		addScope("process-name");
	}
	
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		String type = null;
		
		// The emptiness checks run first. The type is read only after it has passed the check
		// against DotNetInstanceType.getValidCodes().
		parameters.validateNotEmpty("process-name");
		
		parameters.validateNotEmpty("type");
		
		parameters.validateCollection("type", true, DotNetInstanceType.getValidCodes(), true);
		
		type = parameters.getParameterValue("type", true);
		
		// Only web instances need an application name. A general type with an empty
		// application-name passes.
		if (DotNetInstanceType.WEB.equals(type))
		{
			parameters.validateNotEmpty("application-name");
		}
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
	
}
