/*
 * Defines a component under the focal product code and its SNMP installation that has no packages,
 * no installers and no registry changes, and accepts every server. It appears to exist only so the
 * installation can be registered as a component.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeAlertsSnmp extends ComponentInstallationTypeUnique
{

	public ComponentInstallationTypeAlertsSnmp()
	{
		super(RegisteredProductAlertsFocal.PRODUCT_CODE, 
			  RegisteredProductAlertsFocal.INSTALLATION_SNMP);
	}

	/**
	 * Returns null instead of an empty specifier, so any caller must handle a null files handler
	 * for this type.
	 */
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// No install
		return null;
	}

	/**
	 * Returns null rather than an empty Installers, so callers must check for null before
	 * iterating.
	 */
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation component) throws PssInternalException
	{
		// No install
		return null;
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		return true;	// Nothing to do, dummy component
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Nothing to do
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		// Nothing to do
	}

}
