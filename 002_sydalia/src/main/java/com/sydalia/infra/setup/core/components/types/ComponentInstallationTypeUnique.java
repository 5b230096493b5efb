package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A component installation type that a proxy holds at most once (such as a focal): its
 * installation is found by the proxy alone. The lookups without a proxy find the one installation
 * of the type in the whole database, for types that are unique there too.
 */
public abstract class ComponentInstallationTypeUnique extends ComponentInstallationType
{
    public ComponentInstallationTypeUnique(ProductCode productCode, InstallationCode installationCode)
    {
        super(productCode, installationCode);
    }

    public DbInstallation getInstalledDbInstallation(DbProxy dbProxy) throws PssInternalException
    {
        return DbInstallation.loadByComponentInstallationType(dbProxy, this, false, true);
    }

    public DbServer getInstalledDbServer(DbProxy dbProxy) throws PssInternalException
    {
        // The lookup result is used directly, while isInstalled makes the same lookup with false
        // as the last argument and tests for null. Call isInstalled first when the type may be
        // missing.
        return getInstalledDbInstallation(dbProxy).getServer();
    }

    public boolean isInstalled(DbProxy dbProxy) throws PssInternalException
    {
        return DbInstallation.loadByComponentInstallationType(dbProxy, this, false, false) != null;
    }

    public DbInstallation getInstalledDbInstallationAnywhereInDb() throws PssInternalException
    {
        return DbInstallation.loadByComponentInstallationTypeUnique(this, false, true);
    }

    public boolean isInstalledAnywhereInDb() throws PssInternalException
    {
        return DbInstallation.loadByComponentInstallationTypeUnique(this, false, false) != null;
    }

    public DbProxy getProxyAnywhereInDb() throws PssInternalException
    {
        // This is the proxy of the installation's server.
        return getInstalledDbInstallationAnywhereInDb().getServer().getProxy();
    }

    /**
     * The overloads without a proxy only forward to the AnywhereInDb lookups. They fit only types
     * that are unique in the whole database.
     */
    public DbInstallation getInstalledDbInstallation() throws PssInternalException
    {
        return getInstalledDbInstallationAnywhereInDb();
    }

    public DbServer getInstalledDbServer() throws PssInternalException
    {
        return getInstalledDbInstallation().getServer();
    }

    public boolean isInstalled() throws PssInternalException
    {
        return isInstalledAnywhereInDb();
    }

    public DbProxy getProxy() throws PssInternalException
    {
        return getProxyAnywhereInDb();
    }
}
