/*
 * Associates an instance with an application tier in a named environment, or dissociates it,
 * depending on "type". The instance is found by technology, server and name. Copy and move rules
 * are checked before tier settings are read, and the change is applied through the
 * administrate-view applications tree. After that, the main cache is refreshed.
 */
package com.sydalia.infra.cli.drivers.environment;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sitemap.core.Applications;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

public class DriverInstanceAppTier extends DriverRunThroughMainLocally {
	public static final String ASSOCIATE = "ASSOCIATE";
	public static final String DISSOCIATE = "DISSOCIATE";

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");

		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("instance-server-machine-name");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("apptier-name");
		getArguments().addValidArgument("apptier-frontend");
		getArguments().addValidArgument("apptier-application");
		getArguments().addValidArgument("environment-name");

		getArguments().addValidArgument("type");
		getArguments().addValidArgument("force");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// The type is parsed first, so an invalid value fails before any instance lookup.
		boolean connect = isConnect();
		DbInstance dbInstance = getInstance();
		Applications.verifyInstanceCopyMoveAllowed(dbInstance.getId());
		String appTierName = getArguments().getArgument("apptier-name", true);
		String environmentName = getArguments().getArgument("environment-name", true);
		String appTierFrontEndString = getArguments().getArgument("apptier-frontend", false);
		String appTierApplication = getArguments().getArgument("apptier-application", false);
		boolean force = getArguments().getArgumentAsBooleanWithDefault("force", false);
		// Stays null when "apptier-frontend" is absent, passing "not given" to updateInstanceTier
		// rather than false.
		Boolean frontEnd = null;

		if (appTierFrontEndString != null) {
			// parseBoolean is true only for "true" in any case, so a value like "yes" becomes
			// false.
			frontEnd = Boolean.valueOf(Boolean.parseBoolean(appTierFrontEndString));
		}

		Applications applications = Applications.getStandard(getUserId(), UiLanguage.DEFAULT, UserPermissionsManager.ADMINISTRATE_VIEW);

		applications.updateInstanceTier(dbInstance, connect, environmentName, appTierName, frontEnd, appTierApplication, force, null, true);

		CacheUpdate.updateMainStandard();
	}

	private DbInstance getInstance() throws PssInternalException {
		String technology = getArguments().getArgument("technology", true);
		String instanceName = getArguments().getArgument("instance-name", true);
		// The server may be resolved through the proxy given by "proxy-alias" when required.
		DbServer instanceServer = getArguments().getServerByArgumentUsingProxyIfRequired("instance-server-machine-name", false, true);
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);

		return DbInstance.loadByServerTechnologyAndName(instanceServer, technologyCode, instanceName, true, true);
	}

	private boolean isConnect() throws PssInternalException {
		String type = getArguments().getArgument("type", true);

		// The match ignores case, so "associate" also connects.
		if (type.equalsIgnoreCase(ASSOCIATE)) {
			return true;
		}
		if (type.equalsIgnoreCase(DISSOCIATE)) {
			return false;
		}

		// Any other value, such as "LINK", is rejected with the list of allowed types.
		throw new InfraException(null, "type should be one of " + ASSOCIATE + "," + DISSOCIATE);
	}
}
