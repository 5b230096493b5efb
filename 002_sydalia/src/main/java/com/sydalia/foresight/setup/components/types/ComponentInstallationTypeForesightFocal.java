/*
 * Describes the Foresight focal point installation type and connects its parts. registryAdd
 * creates the foresight focalpoint registry directory and syncs it to the setup process's proxy.
 * getFilesHandler supplies PackagesSpecifierForesightFocal for the files to copy. getInstallers
 * returns the Foresight focal installer, the focal informer and the agent control framework
 * installer. The product code passed to the base class ties this type to Foresight.
 */
package com.sydalia.foresight.setup.components.types;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightFocal;
import com.sydalia.foresight.setup.components.installers.InstallerForesightFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeForesightFocal extends ComponentInstallationTypeFocal {

	public ComponentInstallationTypeForesightFocal() {
		super( RegisteredProductForesight.PRODUCT_CODE );
	}
	
	@Override
	public void registryAdd( SetupProcess process, DbServer server ) throws PssInternalException {
		String registryPath = "/registry/products/foresight/focalpoint";
		// The directory is created before the sync so the path exists when it is copied to the
		// proxy given by process.getProxy().
		RegistryWrapper.createDir( registryPath, process );
		QuickRegistryFileSync.syncFileToProxyByPath( registryPath, process.getProxy().getId(), false );
	}

	@Override
	public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException {
		
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// Returns a new specifier on each call.
		return new PackagesSpecifierForesightFocal();
	}

	@Override
	public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException {
		Installers installers = new Installers();
		
		// Installers are added in this order: Foresight focal first, then the informer, then the
		// agent control framework.
		installers.addInstaller( new InstallerForesightFocal( process, installation ) );
		installers.addInstaller( new InstallerFocalInformer( process, installation ) );
		installers.addInstaller( new AgentControlFramework( process, installation ) );
		
		return installers;
	}
	
}
