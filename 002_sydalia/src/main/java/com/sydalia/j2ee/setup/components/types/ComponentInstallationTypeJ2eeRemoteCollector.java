/*
 * Remote collector installation type for the J2EE product. Its only active work is in dbAdd:
 * outside the move special case it runs the base database add and then links every filtered J2EE
 * instance on the server's proxy to the server's remote installation record. The registry methods
 * do nothing, every server is valid, and getInstallers returns null.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.renamemove.core.focal.FocalAdminMode;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeJ2eeRemoteCollector extends ComponentInstallationType
{

	public ComponentInstallationTypeJ2eeRemoteCollector()
	{
		super(RegisteredProductJ2ee.PRODUCT_CODE, RegisteredProductJ2ee.INSTALLATION_REMOTE);
	}

	public boolean isServerValid(DbServer server) throws PssInternalException {return true;}


	public void registryLoad(SetupProcess setupProcess) throws PssInternalException
	{
	}

	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
	}

	/**
	 * Returns false without touching the database when moving onto a server that already has the
	 * remote collector. Otherwise it returns the base result, after linking the instances in
	 * either case.
	 */
	protected boolean dbAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		if (isMoveSpecial(setupProcess, server))
		{
			return false;
		}

		boolean onlyDbAdd = super.dbAdd(setupProcess, server);

		connectAllInstances(setupProcess, server);

		return onlyDbAdd;
	}

	// in move mode, a server that already has the remote collector installed is not added again
	private boolean isMoveSpecial(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{

		String adminMode = setupProcess.getParameters().getParameterValueWithDefault("focal-admin-mode", FocalAdminMode.NONE);
		if (!FocalAdminMode.MOVE.equals(adminMode))
		{
			return false;
		}

		if (!RegisteredProductJ2ee.TYPE_REMOTE_COLLECTOR.isInstalled(server, true))
		{
			return false;
		}

		return true;
	}

	private void connectAllInstances(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// Loads the J2EE instances through the server's proxy and narrows them with
		// RegisteredProductJ2ee.filterInstances before linking.
		DbInstances dbiAll = DbInstances.loadByTechnology(server.getProxy(), RegisteredProductJ2ee.TECHNOLOGY_J2EE, true);
		DbInstances dbi = RegisteredProductJ2ee.filterInstances(dbiAll, true);

		DbInstallation dbInstallationRemoteJ2ee = getDbInstallation(server, false, true);

		for (DbInstance dbInstance : dbi)
		{
			connenct(dbInstance, dbInstallationRemoteJ2ee);
		}
	}

	/**
	 * Adds a link only when none exists for this instance and installation, so running dbAdd again
	 * creates no duplicates.
	 */
	private void connenct(DbInstance dbInstance, DbInstallation dbInstallationRemoteJ2ee) throws PssInternalException
	{
		// load...

		DbInstanceInstallation dbii = DbInstanceInstallation.load(dbInstance, dbInstallationRemoteJ2ee, false);
		if (dbii != null)
		{
			return;
		}

		// create and add...

		dbii = new DbInstanceInstallation(dbInstance, dbInstallationRemoteJ2ee, true);
		dbii.add();
	}

	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
	}

	/**
	 * Uses the same package specifier as ComponentInstallationTypeJ2eeCollector.
	 */
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierJ2eeCollector();
	}

	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		return null;
	}
}
