/*
 * Setup step with no user response that rejects a request for extended information when the
 * resolved web server type does not support it. Its scopes place it after the web-type and
 * web-detected-collect-extended-information entries, whose values it reads.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebCollectExtendedInformationValidate extends CollectionEntryNoResponse {

	public EntryWebCollectExtendedInformationValidate(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("web-type");
		addScope("web-detected-collect-extended-information");

	}

	@Override
	protected void execute() throws PssInternalException {

		// extended information may only be requested when the server type supports it
		Parameters params = getParameters();
		// Validating the value as a boolean first makes a malformed value fail here, before it is
		// read as a boolean below.
		params.validateBoolean("web-detected-collect-extended-information", true);
		boolean extendedChecked = params.getParameterValueAsBoolean("web-detected-collect-extended-information", true);

		WebServerType serverType = CollectorInstallConfiguration.getInstance().getWebServerType(params);
		boolean supportedByServer = serverType.isExtendedEnabled(params);
		// Only the combination of checked and unsupported fails. An unchecked value passes
		// whatever the server supports.
		if (extendedChecked && !supportedByServer) {
			UiMessage msg = new UiMessage(17650);
			msg.setParameter("parameter-name", "web-detected-collect-extended-information");
			// The message carries the name of the offending parameter, so the error points at that
			// field.
			throw new InfraException(msg);
		}
	}
}
