/*
 * Collector-based component type whose every operation is a stub. Registry add and remove,
 * including the per-instance variants, do nothing. getFilesHandler and getInstallers return null,
 * and isServerValid returns false. Callers of the two getters must therefore cope with null, and
 * any server check rejects every server. The constructor only forwards the two codes to
 * ComponentInstallationTypeCollector.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeCollectorDummy extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeCollectorDummy(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
    {
        super(productCode, installationCode);
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    /**
     * The per-instance hooks are left empty alongside the whole-server ones, so neither path
     * writes registry entries for this type.
     */
    @Override
    public void registryAddPerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
        // nothing
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        // nothing
    }

    @Override
    public void registryRemovePerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
        // nothing
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        // nothing
    }

    /**
     * Null rather than an empty Installers, so a caller must check before iterating.
     */
    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
    {
        return null;
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        return false;
    }
}
