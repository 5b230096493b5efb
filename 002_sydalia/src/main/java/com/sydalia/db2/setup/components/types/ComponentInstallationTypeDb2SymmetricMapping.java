/*
 * Describes the symmetric mapping installation type, a collector type whose only work is done by
 * the InstallerDb2Storage installer returned from getInstallers. All registry hooks, server-wide
 * and per-instance, have empty bodies, every server is accepted, and getFilesHandler supplies no
 * packages specifier.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDb2Storage;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDb2SymmetricMapping extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeDb2SymmetricMapping()
    {
        // Identifies this type to the collector base class by the product code and the
        // INSTALLATION_SYMMETRIC_MAPPING constant.
        super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SYMMETRIC_MAPPING);
    }

    @Override
    public void registryAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
    }

    @Override
    public void registryRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        Installers installers = new Installers();
        // A new list holding the single storage installer is built on each call, sharing the
        // caller's setup process and component installation.
        installers.addInstaller(new InstallerDb2Storage(setupProcess, componentInstallation));

        return installers;
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        // No server check is made, so every DbServer passed in is accepted.
        return true;
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }

}
