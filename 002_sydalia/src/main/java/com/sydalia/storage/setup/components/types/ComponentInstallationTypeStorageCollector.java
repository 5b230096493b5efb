/*
 * Describes the storage collector installation type by binding the storage product code to the
 * collector installation constant. Every setup hook gives a fixed result: any server is accepted,
 * registry add and remove do nothing, and neither a files handler nor installers are supplied.
 */
package com.sydalia.storage.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

public class ComponentInstallationTypeStorageCollector extends ComponentInstallationType {
    public ComponentInstallationTypeStorageCollector() {
        super(RegisteredProductStorage.PRODUCT_CODE, RegisteredProductStorage.INSTALLATION_COLLECTOR);
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        // Accepts every server, including null, without inspecting it.
        return true;
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        // Returns null rather than an empty specifier, and getInstallers below does the same.
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        return null;
    }
}
