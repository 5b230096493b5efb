/*
 * Setup handler for the storage product. It picks the package specifier for an installation from
 * that installation's component type and reports a single setup process, the storage mapping tier.
 * Components, installers and collection entries are returned as null, and parameter loading does
 * nothing. The checks read types defined by the infrastructure, SQL Server and Oracle products, so
 * this class depends on their registered constants.
 */
package com.sydalia.storage.setup.components;

import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.storage.setup.components.files.PackagesSpecifierStorageForBa;
import com.sydalia.storage.setup.components.files.PackagesSpecifierStorageForFocal;
import com.sydalia.storage.setup.components.files.PackagesSpecifierStorageForI3fp;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

public class ProductSetupHandlerStorage extends ProductSetupHandler
{
	/**
	 * Return the setup files handler for this product for an installation.
	 *
	 * @return the setup files handler for this product for an installation.
	 */
	@Override
	public PackagesSpecifier getFilesHandler(final ComponentInstallation installation) throws PssInternalException
	{
		// Checks run in order: infrastructure BA gets the BA specifier, infrastructure focal gets
		// the I3fp specifier, and SQL Server or Oracle focal share the same focal specifier.
		if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
			return new PackagesSpecifierStorageForBa();
		else if (installation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
			return new PackagesSpecifierStorageForI3fp();
		else if (installation.getComponentInstallationType().equals(RegisteredProductSqlServer.TYPE_FOCAL)
				|| installation.getComponentInstallationType().equals(RegisteredProductOracle.TYPE_FOCAL))
			return new PackagesSpecifierStorageForFocal();

		// Any other installation type, including the storage product's own collector and mapping
		// types, gets null, so callers must handle the case where there is no specifier.
		return null;
	}

	/**
	 * Return the components for this product for an installation set.
	 *
	 * @return the components for this product for an installation set.
	 */
	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
        // Returns null for every setup process instead of an empty collection.
        return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		final SetupProcesses setupProcesses = new SetupProcesses();

		// Only the storage mapping tier process is reported, and a new collection is built on each
		// call.
		setupProcesses.addSetupProcess(new SetupProcessTierStorageMapping());		
		
		return setupProcesses;
	}

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        // Returns null for every process and installation, the same as getComponents and
        // getCollectionEntries.
        return null;
    }

    @Override
    public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
    {
        return null;
    }

    /**
     * Empty body: the setup process, passwords and server version flag are all ignored.
     */
    @Override
    public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
    {
    }
}
