/*
 * Requires web-server-i3-user-name to be non-empty when authentication is turned on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebServerUserNameValidate extends CollectionEntryNoResponse 
{
	public EntryWebServerUserNameValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-server-uses-authentication");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		// Defaults to false, so with no authentication answer the user name is not checked.
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault("web-server-uses-authentication", false);
		
		if (useAuhentication)
		{
			parameters.validateNotEmpty("web-server-i3-user-name");
		}
	}

}
