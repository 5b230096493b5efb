/*
 * Setup entry that offers the version of the chosen web application as a choice list. It depends
 * on EntryWebApplicationType through the web-application-used scope. On every call it reaches the
 * Application by resolving server type, then server version, then application from the current
 * parameters. isScopeExist uses the same two-pass check as the application type entry, adding
 * web-server-version only when the server type has a version list. The application's own version
 * list flag decides enabling, in install mode only. The static isEnabled lets other code ask the
 * same question from a Parameters object alone.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.Application;
import com.sydalia.web.setup.components.configuration.ApplicationVersion;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

import java.util.List;

public class EntryWebApplicationVersion extends CollectionEntryDetectList {

	public EntryWebApplicationVersion(SetupProcess setup) throws PssInternalException {
		super(setup);
		addScope("web-type");
		addScope("collector-server-machine-name");
		// Requiring web-application-used keeps this entry behind the application choice.
		// getApplication reads that choice from the parameters to pick the versions listed.
		addScope("web-application-used");
	}

	/**
	 * An earlier call may have left web-server-version added, so it is dropped first and the
	 * initial check covers only the fixed scopes.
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
		return "web-application-used-version";
	}

	@Override
	protected boolean isDefaultMustBeFromList() {
		return true;
	}

	@Override
	protected List<String> getList() throws PssInternalException {

		Parameters params = getParameters();
		// The version names come from whichever Application the chain resolves for the current
		// web-type, server version and web-application-used values.
		Application app = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params).getApplication(params);
		return app.getApplicationVersionNames();
	}

	@Override
	protected void handleDefaults() throws PssInternalException {

		Parameters params = getParameters();
		Application app = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params).getApplication(params);

		String appName = null;
		// The loop does not stop at a match, so the last selected version wins. With versions A
		// selected, B not selected and C selected, the default is C.
		for (ApplicationVersion ver : app.getApplicationVersions()) {
			if (ver.isSelected()) {
				appName = ver.getName();
			}
		}

		// When no version is selected, no default is set and the choice is left to
		// super.handleDefaults.
		if (appName != null) {
			getDefaults().setDefaultValue("web-application-used-version", appName);
		}

		super.handleDefaults();
	}

	/**
	 * Static, so callers holding only Parameters can test the flag without building an entry. It
	 * takes no account of the setup mode.
	 */
	public static boolean isEnabled(Parameters params) throws PssInternalException {

		Application app = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params).getApplication(params);
		return app.isVersionListEnabled();
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		if (getSetupProcess().getMode() instanceof SetupModeInstall) {
			return isEnabled(getParameters());
		}
		return false;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		Parameters params = getParameters();
		WebServerType webType = CollectorInstallConfiguration.getInstance().getWebServerType(params);
		// Mandatory needs three things: the parent's answer, a server type with a version list,
		// and a server version whose application list is enabled.
		return super.isMandatory() && webType.isVersionListEnabled() && webType.getWebServerVersion(params).isApplicationsListEnabled();
	}
}
