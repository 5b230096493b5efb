/*
 * Setup entry that offers the web application name as a choice list, drawn from the web server
 * version that CollectorInstallConfiguration resolves from the current parameters. The constructor
 * fixes the web-type and server machine scopes. isScopeExist adds web-server-version only when the
 * resolved server type uses a version list, so the scope set changes from call to call. getList,
 * handleDefaults and isEnabled each resolve the server type and version anew from the parameters
 * instead of keeping them in fields. The entry is enabled only in install mode and is mandatory
 * only when the server type has a version list.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.applications.core.ApplicationType;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.configuration.Application;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;
import com.sydalia.web.setup.components.configuration.WebServerVersion;

import java.util.List;

public class EntryWebApplicationType extends CollectionEntryDetectList {

	public EntryWebApplicationType(SetupProcess setup) throws PssInternalException {
		super(setup);

		// These scopes stay for the object's life; web-server-version is the one scope that
		// isScopeExist adds and removes.
		addScope("web-type");
		addScope("collector-server-machine-name");
	}

	/**
	 * Works in two passes. The first checks the fixed scopes only, because the web type must be
	 * known before the server type can be asked whether a version list applies. The second
	 * rechecks with web-server-version added when it does.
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
		// Example: for a type whose version list is disabled, the scope stays removed and the
		// second check gives the same answer as the first.
		if (type.isVersionListEnabled()) {
			addScope("web-server-version");
		}

		// Rechecking after the add means a missing web-server-version value makes the entry report
		// its scope as absent.
		return super.isScopeExist(includeItSelf);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-application-used";
	}

	@Override
	protected boolean isDefaultMustBeFromList() {
		return true;
	}

	@Override
	protected List<String> getList() throws PssInternalException {

		Parameters params = getParameters();
		// The server version is resolved from the same parameters, so web-type, and
		// web-server-version where used, must already be set. The names come from that version,
		// given the application type name read from the parameters.
		WebServerVersion dar = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params);
		String appName = new ApplicationType(getParameters()).getType();
		return dar.getApplicationNamesList(appName);
	}

	@Override
	protected void handleDefaults() throws PssInternalException {

		Parameters params = getParameters();
		WebServerVersion dar = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params);
		String appName = new ApplicationType(getParameters()).getType();
		// An application type name already present in the parameters wins as the default. Only
		// when it is null does the selected flag in the version's application list decide.
		if (appName != null) {
			getDefaults().setDefaultValue(getRequiredField(), appName);
			super.handleDefaults();
			return;
		}

		// The first selected application supplies the default. If none is selected, no default is
		// set here and only super.handleDefaults runs.
		for (Application app : dar.getApplicationsList()) {
			if (app.isSelected()) {
				getDefaults().setDefaultValue(getRequiredField(), app.getName());
				break;
			}
		}
		super.handleDefaults();
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {

		// Outside install mode the entry is disabled, whatever the server version says.
		if (getSetupProcess().getMode() instanceof SetupModeInstall) {
			Parameters params = getParameters();
			WebServerVersion dar = CollectorInstallConfiguration.getInstance().getWebServerType(params).getWebServerVersion(params);
			return dar.isApplicationsListEnabled();
		}
		return false;
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		Parameters params = getParameters();
		// Both conditions must hold, so a server type without a version list makes the entry
		// optional even when the parent reports it mandatory.
		return super.isMandatory() && CollectorInstallConfiguration.getInstance().getWebServerType(params).isVersionListEnabled();
	}
}
