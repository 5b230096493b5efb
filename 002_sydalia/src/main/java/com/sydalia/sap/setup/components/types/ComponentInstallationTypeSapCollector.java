/*
 * Defines the SAP collector installation type. It is accepted only on Windows servers and adds
 * installers only during SAP tier setup. Every registry hook is a no-op, so the collector keeps no
 * registry state. Database cleanup goes to the parent class except when the process is a tier
 * process. For SetupProcessTierSap, getInstallers builds the collector installer followed by an
 * agent control whose per-instance mode comes from RegisteredProductSap.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.installers.InstallerSapCollector;
import com.sydalia.sap.setup.components.processes.SetupProcessTierSap;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeSapCollector extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeSapCollector()
	{
		super(RegisteredProductSap.PRODUCT_CODE, RegisteredProductSap.INSTALLATION_COLLECTOR);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		//Do Nothing
	}

	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
		//Do Nothing - there is no per-instance configuration
	}

	@Override
	public void registryLoad(SetupProcess setupProcess) throws PssInternalException
	{
		//Do Nothing - no registry to load
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		//Do Nothing
	}

	@Override
	public void registryRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
		//Do Nothing - there is no per-instance configuration
	}

	/**
	 * Any SetupProcessTier returns before the parent removal runs, so only other process kinds
	 * delete the collector's database entries.
	 */
	@Override
	protected void dbRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// Tier processes keep the collector's database entries
		if (setupProcess instanceof SetupProcessTier)
		{
			return;
		}

		super.dbRemove(setupProcess, dbServer);
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// The test uses OsFlavor.equals against a new OsFlavorWindows instance, so the result
		// depends on how that class compares flavors rather than on object identity; any flavor
		// not equal to it yields false.
		if (dbServer.getOsFlavor().equals(new OsFlavorWindows()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// The collector supplies no package specifier, so callers receive null here.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Other process types get null rather than an empty Installers, so the collector adds
		// installers only in SAP tier setup.
		if (setupProcess instanceof SetupProcessTierSap)
		{
			// Read once here and handed to AgentControl, which is told whether the agent runs per
			// instance.
			boolean perInstance = RegisteredProductSap.isAgentPerInstance();

			Installers installers = new Installers();
			installers.addInstaller(new InstallerSapCollector(setupProcess, componentInstallation));
			installers.addInstaller(new AgentControl(setupProcess, componentInstallation, perInstance));

			return installers;
		}
		else
		{
			return null;
		}
	}
}
