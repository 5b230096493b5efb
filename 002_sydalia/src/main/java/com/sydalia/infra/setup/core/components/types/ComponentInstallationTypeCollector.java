package com.sydalia.infra.setup.core.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A component installation type that monitors instances: besides the installation on its server,
 * each monitored instance is linked to the installation and gets its own registry entries.
 */
public abstract class ComponentInstallationTypeCollector extends ComponentInstallationType
{
    public ComponentInstallationTypeCollector(ProductCode productCode, InstallationCode installationCode)
    {
        super(productCode, installationCode);
    }

    /**
     * These hooks run before the link between the instance and the installation changes.
     */
    public abstract void registryAddPerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException;

    public abstract void registryRemovePerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException;

    /**
     * Writes the registry of the instance, then links the instance to the installation on the
     * server (which must exist), unless they are linked already.
     */
    public void add(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
        // The registry is written before the link, so if writing it throws, no link is added.
        registryAddPerInstance(process, dbServer, dbInstance);
        DbInstallation dbInstallation = getDbInstallation(dbServer, true, true);
        // This check makes add repeatable: a second call rewrites the registry but adds no second
        // link.
        if (DbInstanceInstallation.load(dbInstance, dbInstallation, false) == null)
        {
            new DbInstanceInstallation(dbInstance, dbInstallation, true).add();
        }
    }

    /**
     * Removes the registry of the instance, then its link to the installation on the server.
     */
    public void remove(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
    {
        // The registry is removed even when there is no installation or no link, so a half-done
        // earlier removal can be completed.
        registryRemovePerInstance(process, dbServer, dbInstance);
        DbInstallation dbInstallation = getDbInstallation(dbServer, true, false);
        // Unlike add, the lookup here may yield no installation, and then there is no link to
        // delete.
        if (dbInstallation == null)
        {
            return;
        }
        DbInstanceInstallation link = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
        if (link != null)
        {
            link.delete();
        }
    }
}
