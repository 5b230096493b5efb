/*
 * Defines the SAP focal point installation type. It runs only on Windows servers, ships files
 * described by PackagesSpecifierSapFocal and writes a default registry file during setup. Unlike
 * the collector type, getInstallers returns the same three installers for any setup process: the
 * SAP focal installer, the focal informer and agent control. Removal leaves the registry untouched
 * because registryRemove is empty.
 */
package com.sydalia.sap.setup.components.types;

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
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapFocal;
import com.sydalia.sap.setup.components.installers.InstallerSapFocal;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeSapFocal extends ComponentInstallationTypeFocal
{
    public ComponentInstallationTypeSapFocal()
    {
        super(RegisteredProductSap.PRODUCT_CODE);
    }

    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {

        String registryPath = "/registry/products/indepth-sap/focalpoint";

        // The directory is created first so that the default file can then be written under the
        // same path.
        RegistryWrapper.createDir(registryPath, setupProcess);

        // The relative name is joined with the platform separator, so on Windows it becomes
        // sap\focalpoint.xml.
        RegistryDefaultFile registryFile = new RegistryDefaultFile("sap" + File.separator + "focalpoint.xml");

        // The file's contents are stored under registryPath through the setup process's proxy.
        registryFile.setToRegistry(registryPath, setupProcess.getProxy());
    }

    /**
     * Nothing written by registryAdd is removed here.
     */
    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {

    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        if (dbServer.getOsFlavor().equals(new OsFlavorWindows()) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return new PackagesSpecifierSapFocal();
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        Installers installers=new Installers();

        installers.addInstaller(new InstallerSapFocal(setupProcess, componentInstallation));

        installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));

        // This uses the AgentControl constructor without a per-instance flag, unlike the collector
        // type.
        installers.addInstaller(new AgentControl(setupProcess, componentInstallation));

        return installers;
    }

}
