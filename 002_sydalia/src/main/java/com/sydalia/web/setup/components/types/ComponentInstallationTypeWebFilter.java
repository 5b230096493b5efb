/*
 * Describes the web filters installation as a collector-type component, built like the dynamic
 * instrumentation type. Registry hooks do nothing and every server is valid. Setup work comes from
 * an installer list and the web agents package specifier, with the component installation handed
 * only to the final agent control installer.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebAgents;
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.installers.InstallerWebUpdateClusterInstances;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;

public class ComponentInstallationTypeWebFilter extends ComponentInstallationTypeCollector {

	public ComponentInstallationTypeWebFilter() {
		// Differs from the dynamic instrumentation type only in the installation code passed here,
		// INSTALLATION_FILTERS.
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_FILTERS);
	}

	@Override
	public void registryAddPerInstance(SetupProcess i_setupProcess, DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException {
		// no needed.
	}

	@Override
	public void registryRemovePerInstance(SetupProcess i_setupProcess, DbServer i_dbServer, DbInstance i_dbInstance) throws PssInternalException {
		// no needed.
	}

	@Override
	public void registryAdd(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// no needed.
	}

	@Override
	public void registryRemove(SetupProcess i_setupProcess, DbServer i_dbServer) throws PssInternalException {
		// no needed.
	}

	@Override
	public boolean isServerValid(DbServer i_dbServer) throws PssInternalException {
		// Accepts every server unconditionally, so server choice never blocks this installation.
		return true;
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess, ComponentInstallation i_componentInstallation) throws PssInternalException {
		// The installers are the same four as the dynamic instrumentation type, in the same order,
		// ending with AgentControl called with true.
		Installers l_installers = new Installers();
		l_installers.addInstaller(new InstallerInstanceWeb(i_setupProcess));
		l_installers.addInstaller(new InstallerWebGeneral(i_setupProcess));
		l_installers.addInstaller(new InstallerWebUpdateClusterInstances(i_setupProcess));
		// Only this installer receives the component installation; the three before it get just
		// the setup process.
		l_installers.addInstaller(new AgentControl(i_setupProcess, i_componentInstallation, true));
		return l_installers;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// Each call builds a new specifier instance rather than reusing one.
		return new PackagesSpecifierWebAgents();
	}

}
