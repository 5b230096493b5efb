/*
 * Removes one database instance record, chosen by server, technology and instance name, on the
 * main JVM. It refuses to start while other instances depend on the instance. It then removes the
 * instance entity, then those of its installations that the rules allow, and finally syncs the
 * instance's proxy. The static removeInstance, runSync and deleteInstance steps are reused by the
 * server-removal driver.
 */
package com.sydalia.infra.cli.drivers.install.clean;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependencies;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstanceInstallations;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.PssFormatter;
import com.sydalia.shared.util.sync.SyncProxy;

import java.util.LinkedList;

public class DriverRemoveInstanceFromDb extends DriverRunThroughMainLocally {

	/**
	 * These fields are filled by getInput from the command-line arguments before doWorkOnMainJvm
	 * uses them.
	 */
	private DbServer m_server;
	private String m_instance;
	private String m_technology;

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		getInput();
		final TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(m_technology);
		final DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(m_server, technologyCode, m_instance, true, true);
		removeInstance(dbInstance);
	}

	/**
	 * Order matters here. Validation throws before anything is deleted, and the proxy sync runs
	 * last, after the records are removed.
	 */
	public static void removeInstance(final DbInstance dbInstance) throws PssInternalException {
		validateDependencies(dbInstance);
		deleteInstance(dbInstance, true);
		runSync(dbInstance.getProxy());
	}

	protected static void runSync(final DbProxy dbProxy) throws PssInternalException {
		SyncProxy.syncToProxyStandard(dbProxy.getId());
	}

	/**
	 * When there are dependents, it throws InfraException listing each dependent minor instance's
	 * name, technology and server, separated by PssFormatter.DELIMETER. With no dependents it
	 * returns without doing anything.
	 */
	private static void validateDependencies(final DbInstance dbInstance) throws PssInternalException {
		final DbInstanceDependencies dbInstanceDependencies = dbInstance.getDependentMinorInstances();
		String instances = ""; 
		
		if (dbInstanceDependencies.size() > 0) {
			for (final DbInstanceDependency dependency : dbInstanceDependencies) {
				final DbInstance instance = dependency.getMinorInstance();
				// Each dependent is loaded so that its name, technology and server can be read for
				// the message.
				instance.load();
				instances += "Name:" + instance.getName() + "  " + "Technology:" + instance.getTechnologyCode() + "  " + "Server:"  
				+ instance.getServer().getName() + PssFormatter.DELIMETER;
			}
			throw new InfraException(null, "Before removing instance " + dbInstance.getName() + " remove instances that depend on it. "
					+ PssFormatter.DELIMETER + instances);
		}
	}

	/**
	 * Installations to remove are collected first, then the instance entity is removed, then the
	 * collected installations. autoRemoveServerOther goes straight to EntityInstance.remove:
	 * removeInstance passes true, and the server-removal driver passes false.
	 */
	protected static void deleteInstance(final DbInstance dbInstance, final boolean autoRemoveServerOther) throws PssInternalException {
		final LinkedList<DbInstallation> removeInstallations = new LinkedList<>();
		DbInstallation dbInstallation;

		final DbInstanceInstallations dbInstanceInstallations = dbInstance.getInstanceInstallations(true);
		for (final DbInstanceInstallation dbInstanceInstallation : dbInstanceInstallations) {
			dbInstallation = dbInstanceInstallation.getInstallation();
			// Installations rejected by isRemoveRequired are left in place.
			if (!isRemoveRequired(dbInstance, dbInstallation)) {
				continue;
			}
			removeInstallations.add(dbInstallation);
		}

		// The entity is identified by name, technology and server; the last two constructor
		// arguments are null.
		final EntityInstance entityInstance = new EntityInstance(dbInstance.getName(), dbInstance.getTechnologyCode(), dbInstance.getServer(), null, null);
		entityInstance.remove(autoRemoveServerOther);

		for (final DbInstallation installation : removeInstallations) {
			new EntityInstallation(installation).remove(true);
		}
	}

	/**
	 * The installation is removed only when no rule below keeps it. Focal, main, BA and SNMP
	 * installations are always kept. A point installation is kept when its server also has a focal
	 * installation. A symmetric collector on a server other than the instance's is kept. Example:
	 * a point installation on a server with no focal installation, linked to exactly one instance,
	 * returns true.
	 */
	private static boolean isRemoveRequired(final DbInstance dbInstance, final DbInstallation dbInstallation) throws PssInternalException {
		final String installationCode = dbInstallation.getType().getCode();

		if (InstallationCode.FOCAL.equals(installationCode)
				|| RegisteredProductInfrastructure.INSTALLATION_MAIN.equals(installationCode)
				|| RegisteredProductInfrastructure.INSTALLATION_BA.equals(installationCode)
				|| RegisteredProductAlertsFocal.TYPE_SNMP.equals(installationCode)) {
			return false;
		}

		if (RegisteredProductAlertsPoint.INSTALLATION_POINT.equals(installationCode) && isFocalExistsOnServer(dbInstallation.getServer())) {
			return false;
		}

		if (RegisteredProductDb2.INSTALLATION_SYMMETRIC_COLLECTOR.equals(installationCode) && !dbInstance.getServer().equals(dbInstallation.getServer())) {
			return false;
		}

		// An installation linked to no instances, or to two or more, is kept.
		if (dbInstallation.getInstallationInstances(true).size() != 1) {
			return false;
		}

		return true;
	}

	/**
	 * Scans the server's installations and stops at the first focal one. It returns false when
	 * there is none.
	 */
	private static boolean isFocalExistsOnServer(final DbServer dbServer) throws PssInternalException {
		final DbInstallations dbInstallations = DbInstallations.loadByServer(dbServer, false);
		for (final DbInstallation installation : dbInstallations) {
			if (InstallationCode.FOCAL.equals(installation.getType().getCode())) {
				return true;
			}
		}
		return false;
	}

	private void getInput() throws PssInternalException {
		m_instance = getArguments().getArgument("instance-name", true);
		// The server comes from the server argument, resolved through the proxy if required.
		m_server = getArguments().getServerByArgumentUsingProxyIfRequired(false, true);
		m_technology = getArguments().getArgument("technology", true);
	}

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("proxy-alias");
	}
}
