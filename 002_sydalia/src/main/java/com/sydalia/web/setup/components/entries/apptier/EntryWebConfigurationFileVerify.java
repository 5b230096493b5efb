/*
 * Setup step with no user response that, for the Apache and iPlanet web types, requires
 * web-configuration-file to be non-empty. Every other web type passes without checks.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.types.WebServerTypeCode;

public class EntryWebConfigurationFileVerify extends CollectionEntryNoResponse {

	public EntryWebConfigurationFileVerify(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("web-type");
		addScope("web-configuration-file");
	}

	@Override
	protected boolean isMandatory() throws PssInternalException {
		// Reported as never mandatory, whatever the web type.
		return false;
	}

	@Override
	protected void execute() throws PssInternalException {

		String type = getParameters().getParameterValue("web-type", true);
		// Example: with web-type set to the Apache code, an empty configuration file fails
		// validation, while the same empty value passes for WebLogic.
		if (WebServerTypeCode.APACHE.equals(type) || WebServerTypeCode.IPLANET.equals(type)) {
			getParameters().validateNotEmpty("web-configuration-file");
		}
	}
}
