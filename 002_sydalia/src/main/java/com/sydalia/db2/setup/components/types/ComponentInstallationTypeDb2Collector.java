/*
 * Describes the collector installation type for the product registered in RegisteredProductDb2,
 * supplying an installer chain and a package specifier to the shared collector base class. All
 * four registry hooks, server-wide and per-instance, have empty bodies, so adding or removing this
 * type writes nothing to the registry here. isServerValid accepts every server. getInstallers
 * builds a fresh Installers list on each call, and getFilesHandler returns a new
 * PackagesSpecifierDb2Collector each time.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2Collector;
import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.db2.setup.components.installers.InstallerDb2CollectorActionItems;
import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDb2Collector extends ComponentInstallationTypeCollector
{
    public ComponentInstallationTypeDb2Collector()
    {
        // Identifies this type to the collector base class by the product code and the
        // INSTALLATION_COLLECTOR constant.
        super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_COLLECTOR);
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
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        // No check is made on the server, so every DbServer passed in is accepted.
        return true;
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        // Installers are added in this order: collector, its action items, the instance installer,
        // then AgentControl; InstallerInstanceDb2 is the only one built without the component
        // installation.
        Installers installers = new Installers();
        installers.addInstaller(new InstallerDb2Collector(setupProcess, componentInstallation));
        installers.addInstaller(new InstallerDb2CollectorActionItems(setupProcess, componentInstallation));

        installers.addInstaller(new InstallerInstanceDb2(setupProcess));
        // AgentControl gets an extra true argument here, unlike the focal type, which uses the
        // two-argument constructor.
        installers.addInstaller(new AgentControl(setupProcess, componentInstallation, true));

        return installers;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierDb2Collector();
    }
}
