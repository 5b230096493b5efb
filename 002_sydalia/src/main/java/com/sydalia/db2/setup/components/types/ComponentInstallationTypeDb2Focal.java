/*
 * Describes the focal-point installation type for the registered product. Adding it creates a
 * fixed focalpoint tree in the registry and fills it from the default file db2/focalpoint.xml,
 * while removal leaves the registry untouched. getInstallers returns the focal installer, the
 * focal informer and AgentControl in that order, and getFilesHandler returns a new
 * PackagesSpecifierDb2Focal.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2Focal;
import com.sydalia.db2.setup.components.installers.InstallerDb2Focal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDb2Focal extends ComponentInstallationTypeFocal
{
    public ComponentInstallationTypeDb2Focal()
    {
        super(RegisteredProductDb2.PRODUCT_CODE);
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        // The path is a literal, not taken from RegisteredProductDb2, and dbServer is unused; the
        // directory is created through the setup process before the default file is written to
        // that same path through the process's proxy.
        String PRODUCT_FOCAL_TREE = "/registry/products/indepth-db2/focalpoint";
        RegistryWrapper.createDir(PRODUCT_FOCAL_TREE, setupProcess);
        new RegistryDefaultFile("db2/focalpoint.xml").setToRegistry(PRODUCT_FOCAL_TREE, setupProcess.getProxy());
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        Installers installers = new Installers();

        // Each call builds a new list, and all three installers share the same setup process and
        // component installation.
        installers.addInstaller(new InstallerDb2Focal(setupProcess, componentInstallation));
        installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
        installers.addInstaller(new AgentControl(setupProcess, componentInstallation));

        return installers;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierDb2Focal();
    }
}
