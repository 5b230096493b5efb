/*
 * Requires a client certificate key path, but only when both the special SSL configuration flag
 * and the client certification flag are on. Otherwise execute checks nothing.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebClientCertificationKeyPathValidate extends CollectionEntryNoResponse 
{
	public EntryWebClientCertificationKeyPathValidate(SetupProcess process) throws PssInternalException 
	{
		super(process);

		addScope("web-type");
		addScope("web-use-special-ssl-configuration");
		addScope("web-ssl-use-client-certification");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		Parameters parameters = getParameters();
		
		// Both flags are read with a default of false, so an unset flag skips the check. For
		// example, SSL true with client certification unset leaves the key path unchecked.
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("web-use-special-ssl-configuration", false);
		
		boolean useClientCertification = parameters.getParameterValueAsBooleanWithDefault("web-ssl-use-client-certification", false);
		
		if (useSpecialSSL && useClientCertification)
		{
			parameters.validateNotEmpty("web-ssl-client-certification-key-path");
		}

	}

}
