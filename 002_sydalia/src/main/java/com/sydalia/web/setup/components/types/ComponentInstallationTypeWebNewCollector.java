/*
 * Describes the web new-collector installation as a collector-type component. Registry hooks are
 * empty, every server is reported invalid, and no package specifier is supplied. Setup work comes
 * from four installers, the first three shared with the other web collector types and the last a
 * dedicated new-collector installer that alone receives the component installation.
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
import com.sydalia.web.setup.components.installers.InstallerInstanceWeb;
import com.sydalia.web.setup.components.installers.InstallerWebGeneral;
import com.sydalia.web.setup.components.installers.InstallerWebNewCollector;
import com.sydalia.web.setup.components.installers.InstallerWebUpdateClusterInstances;

public class ComponentInstallationTypeWebNewCollector extends ComponentInstallationTypeCollector {

	public ComponentInstallationTypeWebNewCollector() {
		// Registers under the web product code with the INSTALLATION_NEW_COLLECTOR installation
		// code.
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_NEW_COLLECTOR);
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
		// Returns false for every server, the opposite of the filter and dynamic instrumentation
		// types, which accept all servers.
		return false;
	}

	@Override
	public Installers getInstallers(SetupProcess i_setupProcess, ComponentInstallation i_componentInstallation) throws PssInternalException {
		Installers l_installers = new Installers();
		l_installers.addInstaller(new InstallerInstanceWeb(i_setupProcess));
		l_installers.addInstaller(new InstallerWebGeneral(i_setupProcess));
		l_installers.addInstaller(new InstallerWebUpdateClusterInstances(i_setupProcess));
		// Takes the place where the other collector types add AgentControl; no agent control
		// installer is in this list.
		l_installers.addInstaller(new InstallerWebNewCollector(i_setupProcess, i_componentInstallation));
		return l_installers;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// Returns null instead of a specifier, so any code using this result has to handle null.
		return null; // no files to copy
	}

}
