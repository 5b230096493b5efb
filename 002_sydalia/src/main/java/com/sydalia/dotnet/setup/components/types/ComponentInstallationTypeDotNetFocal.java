/*
 * Registers the focal installation type for the .NET product code. Both registry hooks do nothing,
 * and it supplies neither a package specifier nor installers, so getFilesHandler and getInstallers
 * return null.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDotNetFocal extends ComponentInstallationTypeFocal{

    public ComponentInstallationTypeDotNetFocal() {
        // Only the product code is passed up; unlike the collector types, no installation code is
        // given to the parent constructor.
        super(RegisteredProductDotNet.PRODUCT_CODE);
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {

    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {

    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
        return null;
    }
}
