/*
 * Describes the VM installation type as a type with no behaviour beyond its codes. Every registry
 * hook is empty and every server is valid. Both the package specifier and the installer set are
 * null. Unlike the collector types here, it extends ComponentInstallationType directly.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeVmCollector extends ComponentInstallationType
{
	
	public ComponentInstallationTypeVmCollector()
	{
		// Pairs the Insight product code with the VM installation code from
		// RegisteredProductInsight.
		super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_VM);
	}

	@Override
	public void registryLoad(SetupProcess a_process, LoadPasswords a_loadPasswords) throws PssInternalException 
	{
	}

	@Override
	public boolean isServerValid(DbServer a_server) throws PssInternalException {
		return true;
	}

	@Override
	public void registryAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException {

	}

	@Override
	public void registryRemove(SetupProcess a_process, DbServer a_server) throws PssInternalException {

	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// Returns null, so this type supplies no package specifier for files.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_componentInstallation) throws PssInternalException {
		// Returns null rather than an empty Installers, so this type supplies no installers.
		return null;
	}
}
