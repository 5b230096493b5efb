/*
 * Defines the focal component installation type for the product whose code is
 * RegisteredProductTpm.PRODUCT_CODE. It supplies the package specifier and the installer set for
 * that installation. The registry add and remove hooks have empty bodies, so registering or
 * removing this type changes nothing on the database server.
 */
package com.sydalia.tpm.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.tpm.setup.components.files.PackagesSpecifierTpmFocal;
import com.sydalia.tpm.setup.components.installers.InstallerTpmFocal;

public class ComponentInstallationTypeTpmFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeTpmFocal()
	{
		// Passes the TPM product code from RegisteredProductTpm to the parent, which ties this
		// installation type to that product.
		super(RegisteredProductTpm.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{

	}
	
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// Builds a new specifier on each call, so callers never share one specifier between them.
		return new PackagesSpecifierTpmFocal();
	}
	
	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		// Adds three installers in this order: the product's own focal installer, then the focal
		// informer, then the agent control framework. All three get the same setup process and
		// component installation, so they work on one installation.
		Installers installers = new Installers();
		installers.addInstaller(new InstallerTpmFocal(setupProcess, componentInstallation));
		installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
		installers.addInstaller(new AgentControlFramework(setupProcess, componentInstallation));
		return installers;
	}
}
