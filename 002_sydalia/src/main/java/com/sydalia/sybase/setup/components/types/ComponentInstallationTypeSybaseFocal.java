/*
 * Registers the Sybase focal point component. It writes the bundled focal point default file into
 * the product's focalpoint registry node, accepts only Windows servers, and supplies the focal
 * packages and three installers. Unlike the collector types it works per server, not per instance.
 * Its remove hook is empty, so the focalpoint node stays after removal.
 */
package com.sydalia.sybase.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.sybase.setup.components.files.PackagesSpecifierSybaseFocal;
import com.sydalia.sybase.setup.components.installers.InstallerSybaseFocal;

import java.io.File;

public class ComponentInstallationTypeSybaseFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeSybaseFocal()
	{
		super(RegisteredProductSybase.PRODUCT_CODE);
	}
	
	/**
	 * Creates /registry/products/indepth-sybase/focalpoint before writing into it. The default
	 * file name is joined with File.separator, so on Windows it reads sybase\focalpoint.xml.
	 */
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{	
		String path = "/registry/products/indepth-sybase/focalpoint";
		RegistryWrapper.createDir( path , process);
		
		RegistryDefaultFile file = new RegistryDefaultFile(new StringBuffer().append("sybase").append(File.separator).append("focalpoint.xml").toString());
		file.setToRegistry(path, process.getProxy());
	}
	
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException 
	{
	}
	
	/**
	 * Returns true only when the server's OS flavor equals a new OsFlavorWindows.
	 */
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
		{
			return true;
		}
		
		return false;
	}	
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException 
	{ 
		return new PackagesSpecifierSybaseFocal(); 
	}
	

	
	/**
	 * Installers are added as focal installer, focal informer, then agent control. Agent control
	 * gets the two-argument form here, without the extra flag the collector types pass.
	 */
	public Installers getInstallers(SetupProcess tier,ComponentInstallation installation) throws PssInternalException 
	{
		Installers installers = new Installers();
		
		installers.addInstaller(new InstallerSybaseFocal	 (tier,installation));
		installers.addInstaller(new InstallerFocalInformer	 (tier,installation));		
		installers.addInstaller(new AgentControl             (tier,installation));                        
		                                                                          
		return installers;
	}	
}
