/*
 * Defines the .NET remote collector installation type, which accepts any server and has no
 * registry, file or installer work of its own. Its work is in the database: dbAdd runs the
 * parent's insert and then links each filtered .NET instance found through the server's proxy to
 * this server's remote collector installation. connect skips instances that already have a link,
 * so repeated adds create no duplicate rows.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDotNetRemoteCollector extends ComponentInstallationType {
    public ComponentInstallationTypeDotNetRemoteCollector() {
        super(RegisteredProductDotNet.PRODUCT_CODE, RegisteredProductDotNet.INSTALLATION_REMOTE);
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        return true;
    }

    @Override
    public void registryLoad(SetupProcess process) throws PssInternalException {

    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        //nothing
    }

    protected boolean dbAdd(SetupProcess process, DbServer server) throws PssInternalException {
        // The parent's result is returned unchanged; instances are connected whether or not the
        // installation was already deployed.
        boolean alreadyDeployed = super.dbAdd(process, server);
        connectAllInstances(process, server);
        return alreadyDeployed;
    }

    private void connectAllInstances(SetupProcess process, DbServer server) throws PssInternalException {
        // Instances are looked up through the server's proxy by the .NET technology code, then
        // narrowed by RegisteredProductJ2ee.filterInstances before linking.
        DbInstances dbJ2eeInstances = DbInstances.loadByTechnology(server.getProxy(), RegisteredProductDotNet.TECHNOLOGY_DOTNET, true);
        dbJ2eeInstances = RegisteredProductJ2ee.filterInstances(dbJ2eeInstances, true);

        DbInstallation remoteCollector = getDbInstallation(server, false, true);
        for (DbInstance instance : dbJ2eeInstances)
            connect(instance, remoteCollector);
    }

    private void connect(DbInstance instance, DbInstallation installation) throws PssInternalException {
        // Loading the existing link first makes connect idempotent: a second dbAdd on the same
        // server finds the row and returns without adding.
        DbInstanceInstallation existingInstallation = DbInstanceInstallation.load(instance, installation, false);
        //already connected
        if (existingInstallation != null)
            return;

        DbInstanceInstallation dbInstanceInstallation = new DbInstanceInstallation(instance, installation, true);
        dbInstanceInstallation.add();
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
        //nothing
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        return null;
    }
}
