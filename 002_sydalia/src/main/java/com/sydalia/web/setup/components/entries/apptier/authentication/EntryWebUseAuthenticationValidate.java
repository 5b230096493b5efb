/*
 * Validates web-server-uses-authentication as a boolean on every run. The validate entries for the
 * domain, user name, password and method read this flag.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseAuthenticationValidate extends CollectionEntryNoResponse 
{
	public EntryWebUseAuthenticationValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-server-uses-authentication");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Unlike those entries, this check does not depend on any other flag.
		getParameters().validateBoolean("web-server-uses-authentication", true);
	}

}
