/*
 * Setup entry for the web-configuration-file path. It defaults to an empty string and is enabled
 * only in install mode, for server types that report a configuration file as applicable.
 * EntryWebConfigurationFileVerify later checks that the value is not empty for the types that need
 * it.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;

public class EntryWebConfigurationFile extends CollectionEntryDetectOneField {

	public EntryWebConfigurationFile(SetupProcess setup) throws PssInternalException {
		super(setup);

		addScope("web-type");

	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-configuration-file";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// An empty default is accepted here; EntryWebConfigurationFileVerify rejects it for the
		// Apache and iPlanet types.
		getDefaults().setDefaultValue("web-configuration-file", "");
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		// Any mode other than install disables the entry, whatever the server type reports.
		if (getSetupProcess().getMode() instanceof SetupModeInstall) {
			Parameters p = getParameters();
			return CollectorInstallConfiguration.getInstance().getWebServerType(p).isConfigFileEnabled();
		}
		return false;
	}
}
