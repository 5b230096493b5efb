/*
 * Setup handler for the product registered by RegisteredProductUi. Its one decision is which
 * package specifier to use for a component installation: it picks PackagesSpecifierUiForI3fp when
 * the installation's type equals the infrastructure focal type. The other hooks return null or
 * have empty bodies, so this handler reports no collection entries, components, installers or
 * setup processes.
 */
package com.sydalia.ui.setup.components;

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
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.ui.setup.components.files.PackagesSpecifierUiForI3fp;

public class ProductSetupHandlerUi extends ProductSetupHandler 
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
		// Compares the type object with equals. Any other installation type, including another
		// product's focal type, falls through to null, so callers must check for a null specifier.
		if(componentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierUiForI3fp();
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
		return null;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords, boolean blockByServerVersion)  throws PssInternalException
	{
		
	}
}
