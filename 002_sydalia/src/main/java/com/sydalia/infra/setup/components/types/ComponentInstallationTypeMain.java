/*
 * Defines the unique main installation type of the infrastructure product. Its installed state
 * comes from the single DB installation found by
 * DbInstallation.loadByComponentInstallationTypeUnique. The installed server and its proxy are
 * reached through that record, so each of getInstalledDbServer and getProxy runs the DB lookup
 * again. A server is valid for it only when JreFiles supports the standard JRE agent there.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.JreFiles;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeMain extends ComponentInstallationTypeUnique {
    public ComponentInstallationTypeMain() {
        super(RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_MAIN);
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return null;
    }

    @Override
    public DbServer getInstalledDbServer() throws PssInternalException {
        // Goes through getInstalledDbInstallation, so the server is whatever server the stored
        // unique installation points to.
        return getInstalledDbInstallation().getServer();
    }

    @Override
    public DbInstallation getInstalledDbInstallation() throws PssInternalException {
        return DbInstallation.loadByComponentInstallationTypeUnique(this, false, true);
    }

    @Override
    public boolean isInstalled() throws PssInternalException {
        // Uses the same lookup as getInstalledDbInstallation, but passes false as the last
        // argument where that method passes true. A null result means the type is not installed.
        if (DbInstallation.loadByComponentInstallationTypeUnique(this, false, false) == null) {
            return false;
        }
        return true;
    }

    @Override
    public Installers getInstallers(final SetupProcess process, final ComponentInstallation installation) throws PssInternalException {
        return null;
    }

    @Override
    public boolean isServerValid(final DbServer server) throws PssInternalException {
        // The true argument is passed through to JreFiles unchanged.
        return JreFiles.isStandardJreAgentSupported(server, true);
    }

    /**
     * Neither registryAdd nor registryRemove does anything for this type.
     */
    @Override
    public void registryAdd(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemove(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    @Override
    public DbProxy getProxy() throws PssInternalException {
        // Chains getInstalledDbServer into the server's proxy, so the proxy always follows the
        // server recorded in the unique DB installation.
        return getInstalledDbServer().getProxy();
    }
}
