/*
 * J2EE setup handler that picks package specifiers, installers and setup processes for a component
 * installation. It supplies no collection entries and no component list, and it loads no
 * parameters: getCollectionEntries and getComponents return null and loadParameters does nothing,
 * so callers of those must cope with null. File handlers are chosen by comparing the
 * installation's type with the BA and focal types of the registered infrastructure product.
 * Installers depend on both the setup process class and the installation type class.
 */
package com.sydalia.j2ee.setup.components;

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
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOa;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeForBa;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeForI3fp;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeOa;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2ee;
import com.sydalia.j2ee.setup.components.processes.SetupProcessTierJ2eeRemote;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOa;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Produces the files handlers, installers and setup processes for j2ee.
 */
public class ProductSetupHandlerJ2ee extends ProductSetupHandler
{

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess p_setupProcess) throws PssInternalException
	{
		
		return null;
	}

	@Override
    public ComponentsInstallations getComponents(SetupProcess p_setupProcess) throws PssInternalException
    {
		return null;
    }



	@Override
	public void loadParameters(SetupProcess p_setup, LoadPasswords p_passwords, boolean p_blockByServerVersion) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation p_componentInstallation) throws PssInternalException
	{
		// The type is matched by equals against the two shared type objects; any other type yields
		// null, so a caller must check the result before using it.
		if(p_componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierJ2eeForBa();
		}
		else if(p_componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierJ2eeForI3fp();
		}
		else
		{
			return null;
		}
	}

	@Override
	public Installers getInstallers(SetupProcess p_setupProcess, ComponentInstallation p_componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();
		
		// Only a SetupProcessTierOa process paired with an Insight Oa installation type gets
		// InstallerJ2eeOa; every other pairing returns an empty Installers, never null.
		if(p_setupProcess instanceof SetupProcessTierOa && p_componentInstallation.getComponentInstallationType() instanceof ComponentInstallationTypeInsightOa)
		{
			installers.addInstaller(new InstallerJ2eeOa(p_setupProcess, p_componentInstallation));
		}
		
		return installers;
	}
	
	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		SetupProcesses processes = new SetupProcesses();
		// The remote tier process is added before the local J2EE tier process.
		processes.addSetupProcess(new SetupProcessTierJ2eeRemote());
		processes.addSetupProcess(new SetupProcessTierJ2ee());
		return processes;
	}
}
