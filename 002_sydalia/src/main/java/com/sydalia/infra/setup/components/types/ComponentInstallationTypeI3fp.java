/*
 * Defines the focal installation type of the infrastructure product, which does no registry work
 * and takes its package files from PackagesSpecifierI3fp. getInstallers builds a fixed list. First
 * come the action-item, framework-details and detach installers, then the four server installers
 * shared with ComponentInstallationTypeBa through addServerInstallers, and last
 * InstallerFocalInformer. Unlike the BA type, the list does not depend on what the server already
 * has installed.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.components.installers.framework.InstallerDetach;
import com.sydalia.infra.setup.components.installers.framework.InstallerFrameworkDetails;
import com.sydalia.infra.setup.components.installers.framework.InstallerI3fpActionItem;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeI3fp extends ComponentInstallationTypeFocal {
    public ComponentInstallationTypeI3fp() {
        super(RegisteredProductInfrastructure.PRODUCT_CODE);
    }

    /**
     * Registry add and remove are both empty for this type.
     */
    @Override
    public void registryAdd(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemove(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierI3fp();
    }

    @Override
    public Installers getInstallers(final SetupProcess process, final ComponentInstallation installation) throws PssInternalException {
        Installers installers = new Installers();
        installers.addInstaller(new InstallerI3fpActionItem(process, installation));
        installers.addInstaller(new InstallerFrameworkDetails(process, installation));

        installers.addInstaller(new InstallerDetach(process, installation));

        // Appends the same OS script, services-manager, indications and authentication installers
        // that the BA type uses. Here they run after detach and before the focal informer is
        // added.
        ComponentInstallationTypeBa.addServerInstallers(installers, process, installation);

        installers.addInstaller(new InstallerFocalInformer(process, installation));
        return installers;
    }
}
