/*
 * Describes the web product's focal installation, a subclass of the shared focal type. On add it
 * writes registry defaults from two XML files: one under a focal-point key it creates first, one
 * under a JDBC connection pool key. Removal does nothing. Setup work comes from four installers,
 * each given both the setup process and the component installation, plus the web focal package
 * specifier.
 */
package com.sydalia.web.setup.components.types;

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
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebFocal;
import com.sydalia.web.setup.components.installers.InstallerUpdateRemoteFocal;
import com.sydalia.web.setup.components.installers.InstallerWebFocal;

import java.io.File;

public class ComponentInstallationTypeWebFocal extends ComponentInstallationTypeFocal {

	/**
	 * CONSTRUCTOR.
	 */
	public ComponentInstallationTypeWebFocal() {
		// Only the product code is passed up; the focal base class takes no installation code
		// here.
		super(RegisteredProductWeb.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// focal point
		String l_hkey = "/registry/products/indepth-web/focal-point";
		// The focal-point key is created before defaults are written into it, so setToRegistry has
		// an existing directory to fill.
		RegistryWrapper.createDir(l_hkey, i_setupProcess);
		// The default file path is built with the platform separator, giving "ww/www-fp.xml" on a
		// system where the separator is "/".
		RegistryDefaultFile l_registryDefaultFile = new RegistryDefaultFile("ww" + File.separator + "www-fp.xml");
		l_registryDefaultFile.setToRegistry(l_hkey, i_setupProcess.getProxy());
		
		// connection pool
		l_registryDefaultFile = new RegistryDefaultFile("ww" + File.separator + "www-connection-pools.xml");
		l_registryDefaultFile.setToRegistry("registry/connection-pools/jdbc/pools/ww", i_setupProcess.getProxy());
	}

	@Override
	public void registryRemove(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// no needed.
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierWebFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess, ComponentInstallation i_componentInstallation) throws PssInternalException {
		Installers l_installers = new Installers();
		l_installers.addInstaller(new InstallerWebFocal(i_setupProcess, i_componentInstallation));
		l_installers.addInstaller(new InstallerUpdateRemoteFocal(i_setupProcess, i_componentInstallation));
		l_installers.addInstaller(new InstallerFocalInformer(i_setupProcess, i_componentInstallation));
		// Uses the two-argument AgentControl constructor, unlike the collector web types, which
		// pass true as a third argument.
		l_installers.addInstaller(new AgentControl(i_setupProcess, i_componentInstallation));
		return l_installers;
	}
}
