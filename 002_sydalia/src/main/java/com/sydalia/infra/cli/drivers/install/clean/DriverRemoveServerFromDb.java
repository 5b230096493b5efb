/*
 * Removes a server and everything registered on it from the database, on the main JVM, and only
 * with full administrative permission. Unless force is true, it first collects every cross-server
 * link that removal would break and throws if it finds any. Removal deletes each instance on the
 * server, then each installation, then the server entity. Finally it syncs the proxy captured
 * before deletion.
 */
package com.sydalia.infra.cli.drivers.install.clean;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.string.EnhancedString;

public class DriverRemoveServerFromDb extends DriverRemoveInstanceFromDb {

	/**
	 * This field hides the parent's private m_server. This class reads its own copy, which its own
	 * getInput fills.
	 */
	private DbServer m_server;
	/**
	 * Defaults to false. When true, verifyServerSafeForRemoval is skipped entirely.
	 */
	private boolean m_force;

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("force");
	}

	private void getInput() throws PssInternalException {
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(false, true);
		m_force = getArguments().getArgumentAsBooleanWithDefault("force", false);
	}

	@Override
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_FULL_CONTROL;
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		getInput();
		if (!m_force) {
			verifyServerSafeForRemoval();
		}

		removeServer(m_server);
	}

	public static void removeServer(final DbServer dbServer) throws PssInternalException {
		// The proxy is read first because the server entity is removed before runSync is called.
		final DbProxy dbProxy = dbServer.getProxy();
		// Instances are deleted directly with autoRemoveServerOther false. The dependency
		// validation that removeInstance performs is not run on this path.
		removeServerInstances(dbServer);
		removeServerInstallations(dbServer);
		new EntityServer(dbServer).remove(true, true);
		runSync(dbProxy);
	}

	/**
	 * Builds one text report from the installation checks and the instance checks. An empty report
	 * lets removal proceed; any line makes it throw with the full report appended.
	 */
	private void verifyServerSafeForRemoval() throws PssInternalException {
		String nonSafeItems = "";

		for (final DbInstallation dbInstallation : m_server.getInstallations(true)) {
			nonSafeItems += verifyInstallationSafeForRemoval(dbInstallation);
		}

		for (final DbInstance dbInstance : m_server.getInstances(true)) {
			nonSafeItems += verifyInstanceSafeForRemoval(dbInstance);
		}

		if (new EnhancedString(nonSafeItems).isEmptyOrNull()) {
			return;
		}

		throw new InfraException(null, "Server " + m_server.getName() + " contains elements whose removal without handling the dependencies might corrupt your installation.\n" 
						+ "In case you are sure you want to remove this server anyway rerun the CLI, and use argument '-" + "force" + " true'.\n"
						+ "problematic items are listed below:\n" + nonSafeItems);
	}

	private String verifyInstanceSafeForRemoval(final DbInstance dbInstance) throws PssInternalException {
		String result = "";
		// Both major and minor dependents are checked. Only dependents on another server add a
		// line.
		for (final DbInstance depend : dbInstance.getDependentMajorInstances().getMajorInstances()) {
			result += verifyDependInstanceSafeForRemoval(depend);
		}

		for (final DbInstance depend : dbInstance.getDependentMinorInstances().getMinorInstances()) {
			result += verifyDependInstanceSafeForRemoval(depend);
		}

		return result;
	}

	private String verifyDependInstanceSafeForRemoval(final DbInstance depend) throws PssInternalException {
		// Dependents on the same server are deleted along with it by removeServerInstances, so
		// they add nothing to the report.
		if (depend.getServer().equals(m_server)) {
			return "";
		}

		final String result = depend.getTechnologyCode().getResourceText() + " " + depend.getName() + " on server " 
				+ depend.getServer().getName() + " has dependencies with instance on " + m_server.getName() + "\n";

		return result;
	}

	private String verifyInstallationSafeForRemoval(final DbInstallation dbInstallation) throws PssInternalException {
		String result = "";
		final InstallationCode installationCode = dbInstallation.getType().getInstallationCode();

		// A focal installation is always reported, and its instances are not examined.
		if (installationCode.equals(InstallationCode.FOCAL)) {
			result += dbInstallation.getProduct().getProductCode().getResourceText() + " " 
					+ dbInstallation.getType().getInstallationCode().getResourceText() + " is framework installation\n";
			return result;
		}

		// Each linked instance on another server adds one line; linked instances on this server
		// add nothing.
		for (final DbInstance dbInstance : dbInstallation.getInstallationInstances(true).getInstances()) {
			if (dbInstance.getServer().equals(m_server)) {
				continue;
			}

			result += dbInstance.getTechnologyCode().getResourceText() + " " + dbInstance.getName() + " on server " 
					+ dbInstance.getServer().getName() + " is connected to " 
					+ dbInstallation.getNiceDescription() + " installation\n";
		}

		return result;
	}

	/**
	 * Loads every instance on the server and deletes each through the inherited deleteInstance.
	 * That call can also delete installations that its rules select.
	 */
	private static void removeServerInstances(final DbServer dbServer) throws PssInternalException {
		final DbInstances dbInstances = DbInstances.loadByServer(dbServer, true);
		for (final DbInstance dbInstance : dbInstances) {
			deleteInstance(dbInstance, false);
		}
	}

	/**
	 * Loads the server's installations and removes each through EntityInstallation with true.
	 */
	private static void removeServerInstallations(final DbServer dbServer) throws PssInternalException {
		final DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, true);
		for (final DbInstallation dbInstallation : dbInstallations) {
			deleteInstallation(dbInstallation);
		}
	}

	private static void deleteInstallation(final DbInstallation dbInstallation) throws PssInternalException {
		final EntityInstallation entityInstallation = new EntityInstallation(dbInstallation);
		entityInstallation.remove(true);
	}

}
