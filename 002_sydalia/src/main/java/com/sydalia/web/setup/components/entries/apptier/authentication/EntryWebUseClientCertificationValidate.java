/*
 * Validates web-ssl-use-client-certification as a boolean, but only when the special SSL
 * configuration flag is on.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebUseClientCertificationValidate extends CollectionEntryNoResponse 
{
	public EntryWebUseClientCertificationValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-ssl-use-client-certification");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		// With the SSL flag off or unset, the client certification flag is not checked at all.
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("web-use-special-ssl-configuration", false);
		
		if (useSpecialSSL)
		{
			parameters.validateBoolean("web-ssl-use-client-certification", true);
		}
	}

}
