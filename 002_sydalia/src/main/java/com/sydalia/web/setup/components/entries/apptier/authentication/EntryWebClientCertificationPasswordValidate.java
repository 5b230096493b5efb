/*
 * Requires the encrypted client certificate password to be non-empty when the special SSL
 * configuration flag and the client certification flag are both set. With either flag off, execute
 * passes without checking.
 */
package com.sydalia.web.setup.components.entries.apptier.authentication;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebClientCertificationPasswordValidate extends CollectionEntryNoResponse 
{
	public EntryWebClientCertificationPasswordValidate(SetupProcess process) throws PssInternalException 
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
		
		// An unset flag reads as false. So with SSL on and web-ssl-use-client-certification
		// absent, the password is not checked at all.
		boolean useSpecialSSL = parameters.getParameterValueAsBooleanWithDefault("web-use-special-ssl-configuration", false);
		
		boolean useClientCertification = parameters.getParameterValueAsBooleanWithDefault("web-ssl-use-client-certification", false);
		
		if (useSpecialSSL && useClientCertification)
		{
			parameters.validateNotEmpty("web-ssl-client-certification-encrypted-password");
		}

	}

}
