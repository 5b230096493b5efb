/*
 * Validates web-use-special-ssl-configuration as a boolean on every run. The client certification
 * entries depend on this flag.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseSSLValidate extends CollectionEntryNoResponse 
{
	public EntryWebUseSSLValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-use-special-ssl-configuration");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean("web-use-special-ssl-configuration", true);
	}

}
