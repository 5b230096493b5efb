/*
 * Setup handler for the product registered by RegisteredProductWeb. It chooses a package specifier
 * from the component installation's type, with a separate specifier for each of three types: the
 * infrastructure BA type, the infrastructure focal type and the PW product's focal type. It
 * reports three setup processes: focal web, tier web and remote tier web. Collection entries,
 * components and installers are returned as null, and loadParameters has an empty body.
 */
package com.sydalia.web.setup.components;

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
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForBa;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForI3fp;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebForPwFocal;
import com.sydalia.web.setup.components.processes.SetupProcessFocalWeb;
import com.sydalia.web.setup.components.processes.SetupProcessTierWeb;
import com.sydalia.web.setup.components.processes.SetupProcessTierWebRemote;

public class ProductSetupHandlerWeb extends ProductSetupHandler 
{

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException 
	{
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException 
	{
		return null;
	}

	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException 
	{
		// Compares the installation type with equals against each constant in turn, and the first
		// match decides the specifier. A type that matches none of the three gets null, so callers
		// must check for a null specifier.
		if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierWebForBa();
		}
		else if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierWebForI3fp();
		}
		else if(componentInstallation.getComponentInstallationType().equals(RegisteredProductPw.TYPE_FOCAL))
		{
			return new PackagesSpecifierWebForPwFocal();
		}
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException 
	{
		return null;
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException 
	{
		// Builds a new collection with new process instances on each call. They are added in the
		// order focal, tier, then remote tier.
		SetupProcesses setupProcesses = new SetupProcesses();
		setupProcesses.addSetupProcess(new SetupProcessFocalWeb());
		setupProcesses.addSetupProcess(new SetupProcessTierWeb());
		setupProcesses.addSetupProcess(new SetupProcessTierWebRemote());
		return setupProcesses;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion)  throws PssInternalException 
	{

	}
}
