/*
 * Describes the web remote collector installation, derived directly from the base installation
 * type rather than the collector type. Registry hooks and getInstallers do nothing useful, so its
 * work happens when it is added to the database. After the base add, every filtered J2EE instance
 * on the server is linked to this remote collector installation, and links that already exist are
 * skipped.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebAgents;

public class ComponentInstallationTypeWebRemoteCollector extends ComponentInstallationType {

	public ComponentInstallationTypeWebRemoteCollector() {
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_REMOTE);
	}

	@Override
	public boolean isServerValid(DbServer i_dbServer) throws PssInternalException {
		// Every server is accepted for remote collection.
		return true;
	}

	@Override
	public void registryLoad(SetupProcess i_setupProcess) throws PssInternalException {
		// no needed.
	}

	@Override
	public void registryAdd(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// no needed.
	}
	
	@Override
	protected boolean dbAdd(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// The base add runs first; its result is returned unchanged, and instances are connected
		// whether it reported true or false.
		boolean l_isAdded = super.dbAdd(i_setupProcess, i_dbServer);
		connectAllInstances(i_setupProcess, i_dbServer);
		return l_isAdded;
	}
	
	/**
	 * Install remote monitoring for all the J2EE instances.
	 * @param i_setupProcess
	 * @param i_dbServer
	 * @throws PssInternalException
	 */
	private void connectAllInstances(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// Instances are loaded by J2EE technology through the server's proxy, then narrowed by the
		// J2EE product's own filter before any link is made.
		DbInstances l_instances = DbInstances.loadByTechnology(i_dbServer.getProxy(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, true);
		l_instances = RegisteredProductJ2ee.filterInstances(l_instances, true);
		
		// Looks up this type's installation record on the server once, and the same record is
		// linked to every instance in the loop.
		DbInstallation l_remoteCollector = getDbInstallation(i_dbServer, false, true);
		// If no instances remain after filtering, the loop does nothing and no links are created.
		for (DbInstance l_instance : l_instances) {
			connect(l_instance, l_remoteCollector);
		}
	}
	
	/**
	 * Create db connection between the remote collector to the given instance.
	 * @param i_dbInstance
	 * @param i_remoteCollector
	 * @throws PssInternalException
	 */
	private void connect(DbInstance i_dbInstance, DbInstallation i_remoteCollector) throws PssInternalException {
		// Checks for an existing instance-installation link first, so calling dbAdd again does not
		// add duplicate links.
		DbInstanceInstallation l_dbInstanceInstallation = DbInstanceInstallation.load(i_dbInstance, i_remoteCollector, false);
		if (l_dbInstanceInstallation != null) {// already connected
			return;
		}

		// A new link is created with true as its third argument and stored through add().
		l_dbInstanceInstallation = new DbInstanceInstallation(i_dbInstance, i_remoteCollector, true);
		l_dbInstanceInstallation.add();
	}

	@Override
	public void registryRemove(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// no needed.
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierWebAgents();
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess, ComponentInstallation i_componentInstallation) throws PssInternalException {
		// Returns null; no installers are defined for this type, so callers must not assume a
		// list.
		return null;
	}

}
