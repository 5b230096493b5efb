/*
 * Checks the chosen web-server-method when authentication is on, by looking the stored value up in
 * the method factory.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.method.FactoryWebServerMethod;

public class EntryWebServerMethodValidate extends CollectionEntryNoResponse 
{
	public EntryWebServerMethodValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-server-uses-authentication");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		boolean useAuhentication = parameters.getParameterValueAsBooleanWithDefault("web-server-uses-authentication", false);
		
		if (useAuhentication)
		{
			// The looked-up method is discarded. The call is made only for whatever checking
			// getByName does on the stored name.
			new FactoryWebServerMethod().getByName(parameters.getParameterValue("web-server-method", true));
		}
	}

}
