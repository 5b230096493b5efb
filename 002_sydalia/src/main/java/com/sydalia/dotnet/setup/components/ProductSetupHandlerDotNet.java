/*
 * Supplies the .NET product's setup handler. It reports the two setup processes the product offers
 * and picks a package specifier from the type of the component being installed. getFilesHandler
 * compares the installation type with two infrastructure type constants and returns a new
 * specifier when one matches. reportSetupProcesses builds a new collection on each call that holds
 * the local tier process and the remote tier process.
 */
package com.sydalia.dotnet.setup.components;

import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetForBa;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetForI3fp;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNetRemote;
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

public class ProductSetupHandlerDotNet extends ProductSetupHandler
{
	

	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}
	
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}
	
	public void loadParameters(SetupProcess process, LoadPasswords logPasswords, boolean uiMode) throws PssInternalException
	{
	}
	
	public Installers getInstallers(SetupProcess process, ComponentInstallation currentInstallation) throws PssInternalException
	{
		return null;
	}
	
	/**
	 * Picks the specifier by installation type: TYPE_BA gets PackagesSpecifierDotNetForBa,
	 * TYPE_FOCAL gets PackagesSpecifierDotNetForI3fp, and any other type reaches the final return,
	 * so the caller gets null.
	 */
	public PackagesSpecifier getFilesHandler(ComponentInstallation currentInstallation) throws PssInternalException
	{
		// equals is called on the value from getComponentInstallationType, so that value must be
		// non-null. The two constants are checked in this order.
		if (currentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_BA))
		{
			return new PackagesSpecifierDotNetForBa();
		}
		else if (currentInstallation.getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL))
		{
			return new PackagesSpecifierDotNetForI3fp();
		}
		
		return null;
	}
	
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// A new collection is built on each call, so callers never share one collection.
		// SetupProcessTierDotNet is added before SetupProcessTierDotNetRemote.
		SetupProcesses setupProcesses = new SetupProcesses();
		
		setupProcesses.addSetupProcess(new SetupProcessTierDotNet());
		setupProcesses.addSetupProcess(new SetupProcessTierDotNetRemote());
		
		return setupProcesses;
	}
	
}
