/*
 * Declares the Siebel collector installation for the Oracle product: it supplies a Siebel packages
 * specifier and two installers and rejects servers whose OS type is Sun x86. Every registry hook,
 * both server-wide and per instance, has an empty body, so adding or removing this component
 * writes nothing to the registry here.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeSunX86;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleSiebel;
import com.sydalia.oracle.setup.components.installers.InstallerInstanceOracleSiebel;
import com.sydalia.oracle.setup.components.installers.InstallerOracleSiebelCollector;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeOracleSiebel extends ComponentInstallationTypeCollector
{

	public ComponentInstallationTypeOracleSiebel()
	{
		super(new ProductCodeOracle(), new InstallationCodeOracleSiebel());
	}

	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException
	{
	}

	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException
	{
	}
	
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierOracleSiebel();
	}

	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{				
		Installers installers = new Installers();
		// The instance installer is added first and the collector installer second, both built
		// from the same process.
		installers.addInstaller(new InstallerInstanceOracleSiebel(process));
		installers.addInstaller(new InstallerOracleSiebelCollector(process,installation));
		return installers;
	}

	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		// Only the Sun x86 OS type is rejected; a server with any other OS type is valid.
		if (server.getOsType() instanceof OsTypeSunX86)
			return false;
		else
			return true;
	}

	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
	}

	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
	}
}
