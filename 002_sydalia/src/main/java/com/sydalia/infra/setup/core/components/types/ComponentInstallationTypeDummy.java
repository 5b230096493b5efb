/*
 * Concrete type whose abstract members of ComponentInstallationType are filled with stubs: no
 * registry work, a null file handler and installers, and false from isServerValid. The inherited
 * add() and remove() still reach dbAdd and dbRemove. Database records are therefore created and
 * deleted for it, while the registry is left alone.
 */
package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDummy extends ComponentInstallationType
{
    public ComponentInstallationTypeDummy(ProductCode productCode, InstallationCode installationCode) throws PssInternalException
    {
        super(productCode, installationCode);
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        // nothing
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
    {
        // nothing
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
    {
        return null;
    }

    /**
     * Returning false makes every server invalid for this type.
     */
    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        return false;
    }
}
