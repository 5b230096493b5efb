/*
 * Focal installation type for the J2EE product. It adds nothing to and removes nothing from the
 * registry for a server, and it has neither a files handler nor installers.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeJ2eeFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeJ2eeFocal()
	{
		super(RegisteredProductJ2ee.PRODUCT_CODE);
	}

	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
	}

	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
	}

	/**
	 * Returns null rather than an empty handler, and getInstallers does the same, so callers must
	 * allow for null from both.
	 */
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return null;
	}

	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		return null;
	}
}
