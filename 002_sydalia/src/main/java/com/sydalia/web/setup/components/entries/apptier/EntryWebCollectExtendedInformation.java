/*
 * Setup entry for the boolean web-detected-collect-extended-information. It defaults to false and
 * is enabled only when the resolved web server type reports extended collection as available for
 * the current parameters. Its scope check follows the same two passes as the other apptier
 * entries, adding web-server-version only for server types with a version list.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebCollectExtendedInformation extends CollectionEntryDetectOneField {

	public EntryWebCollectExtendedInformation(SetupProcess setup) throws PssInternalException {
		super(setup);
		addScope("web-type");
	}

	/**
	 * The first pass checks web-type alone, so the server type can be resolved from it before
	 * deciding whether web-server-version must also be present.
	 */
	@Override
	protected boolean isScopeExist(boolean includeItSelf) throws PssInternalException {
		// remove this parameter scope while exist is being defined
		removeScope("web-server-version");

		if (!super.isScopeExist(includeItSelf)) {
			return false;
		}

		// add parameter, since it will be used for detection
		WebServerType type = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		if (type.isVersionListEnabled()) {
			addScope("web-server-version");
		}

		return super.isScopeExist(includeItSelf);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-detected-collect-extended-information";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The default is fixed at false and set directly, without calling the parent's
		// handleDefaults.
		getDefaults().setDefaultValue("web-detected-collect-extended-information", false);
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		// Edits to the value are allowed, so a user may change the detected or default setting.
		return true;
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		Parameters params = getSetupProcess().getParameters();
		// Reads parameters from the setup process itself, and the answer depends on those
		// parameters, not only on the server type.
		return CollectorInstallConfiguration.getInstance().getWebServerType(params).isExtendedEnabled(params);
	}
}
