/*
 * Defines how the BA component of the infrastructure product is installed on a server. It decides
 * when the DB record is added or removed, and it builds the installer list. During an uninstall it
 * also decides whether each BA installation is really uninstalled or only edited. getInstallers
 * puts the server installers first, then the shared ones from addServerInstallers, which
 * ComponentInstallationTypeI3fp also uses. The static fixMode walks every installation and asks
 * getBaMode for a mode. getBaMode lists the server's DB installations and strikes out each one
 * that removeDbInstallation shows is fully removed; BA is uninstalled only if none are left.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierBa;
import com.sydalia.infra.setup.components.installers.general.InstallerCloseServicesManager;
import com.sydalia.infra.setup.components.installers.server.InstallerServer;
import com.sydalia.infra.setup.components.installers.server.InstallerServerActionItems;
import com.sydalia.infra.setup.components.installers.server.InstallerServerAuthentication;
import com.sydalia.infra.setup.components.installers.server.InstallerServerIndications;
import com.sydalia.infra.setup.components.installers.server.InstallerServerOsScript;
import com.sydalia.infra.setup.components.installers.server.InstallerServerRelayAndJava;
import com.sydalia.infra.setup.components.installers.server.InstallerServerResetProxyBelonging;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

public class ComponentInstallationTypeBa extends ComponentInstallationType {
    public ComponentInstallationTypeBa() {
        super(RegisteredProductInfrastructure.PRODUCT_CODE, RegisteredProductInfrastructure.INSTALLATION_BA);
    }

    /**
     * No registry entries are written for this type, and registryRemove below is empty in the same
     * way.
     */
    @Override
    public void registryAdd(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemove(final SetupProcess process, final DbServer server) throws PssInternalException {
    }

    /**
     * Returns false without calling the base class when TYPE_FOCAL is already installed on the
     * server. The DB record is added only on servers without it.
     */
    @Override
    protected boolean dbAdd(final SetupProcess process, final DbServer server) throws PssInternalException {
        if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(server, false)) {
            return false;
        }
        return super.dbAdd(process, server);
    }

    /**
     * Leaves the DB record in place unless InstallerServer.isUninstallRequired reports that this
     * server needs an uninstall.
     */
    @Override
    protected void dbRemove(final SetupProcess process, final DbServer server) throws PssInternalException {
        if (!InstallerServer.isUninstallRequired(process, server)) {
            return;
        }
        super.dbRemove(process, server);
    }

    /**
     * Any server is accepted for this type.
     */
    @Override
    public boolean isServerValid(final DbServer server) throws PssInternalException {
        return true;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierBa();
    }

    /**
     * The four server installers are added only when TYPE_FOCAL is absent from the installation's
     * server. The shared installers from addServerInstallers are always appended after them, so a
     * focal server gets just those four.
     */
    @Override
    public Installers getInstallers(final SetupProcess process, final ComponentInstallation installation) throws PssInternalException {
        Installers installers = new Installers();
        boolean isFocal = RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(installation.getServer(), false);
        if (!isFocal) {
            installers.addInstaller(new InstallerServer(process, installation));
            installers.addInstaller(new InstallerServerActionItems(process, installation));
            installers.addInstaller(new InstallerServerRelayAndJava(process, installation));
            installers.addInstaller(new InstallerServerResetProxyBelonging(process, installation));
        }
        addServerInstallers(installers, process, installation);
        return installers;
    }

    /**
     * Appends the OS script, services-manager close, indications and authentication installers, in
     * that order, after whatever the caller has already added. ComponentInstallationTypeI3fp
     * reuses it between its own installers.
     */
    public static void addServerInstallers(final Installers installers, final SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        installers.addInstaller(new InstallerServerOsScript(process, installation));
        installers.addInstaller(new InstallerCloseServicesManager(process, installation));
        installers.addInstaller(new InstallerServerIndications(process, installation));
        installers.addInstaller(new InstallerServerAuthentication(process, installation));
    }

    /**
     * Changes modes only for an uninstall outside SetupProcessServer. Every installation whose
     * type is ComponentInstallationTypeBa then gets its mode from getBaMode, and every other
     * installation is left as it was.
     */
    public static void fixMode(final ComponentsInstallations installations, final SetupProcess process) throws PssInternalException {
        if (process instanceof SetupProcessServer) {
            // BA component installation receives specified DB-Installation with the server
            // (setup modes will be fixed on the setup-process work)
            return;
        }

        if (!(process.getMode() instanceof SetupModeUninstall)) {
            return;
        }
        // (uninstall auto-detection)
        for (ComponentInstallation installation : installations.getList()) {
            if (installation.getComponentInstallationType() instanceof ComponentInstallationTypeBa) {
                installation.setMode(getBaMode(process, installations, installation.getServer()));
            }
        }
    }

    /**
     * A SetupProcessFramework whose mode equals UNINSTALL returns UNINSTALL at once. Any other
     * process returns EDIT when the registry setting "auto-remove-ba" is false. All remaining
     * cases go on to the server-wide check below. For example, a server holding installations A
     * and B, where this process fully removes only A, still has B in the list and gets EDIT.
     */
    private static SetupMode getBaMode(SetupProcess process, ComponentsInstallations installations, DbServer dbServer) throws PssInternalException {
        if (process instanceof SetupProcessFramework) {
            if (process.getMode().equals(FactorySetupMode.UNINSTALL)) {
                return FactorySetupMode.UNINSTALL;
            }
        } else {
            if (!SetupRegistrySettings.getInstance().getSettingBoolean("auto-remove-ba")) {
                // (not auto remove BA by request)
                return FactorySetupMode.EDIT;
            }
        }

        // (check if ALL installations of that server are removed by that setup-process - otherwise do not uninstall BA)
        LinkedList<DbInstallation> serverInstallations = new LinkedList<DbInstallation>();
        // The entries are copied into a new list, so the removals below change only this local
        // list and not the server's own collection.
        for (DbInstallation dbInstallation : dbServer.getInstallations(false)) {
            serverInstallations.add(dbInstallation);
        }
        // Each installation in the process may strike its DB installation from the list. This
        // includes installations on other servers, whose ids simply never match.
        for (ComponentInstallation installation : installations.getList()) {
            removeDbInstallation(serverInstallations, installation);
        }

        if (serverInstallations.size() > 0) {
            // (apparently they did not remove all other server products)
            return FactorySetupMode.EDIT;
        }

        return FactorySetupMode.UNINSTALL;
    }

    /**
     * The entry stays in the list when there is no DB installation, when the installation's mode
     * is not an uninstall, or when a per-instance installation still has more than one instance.
     * Each such case counts as the server product surviving.
     */
    private static void removeDbInstallation(LinkedList<DbInstallation> serverInstallations, ComponentInstallation installation) throws PssInternalException {
        DbInstallation dbInstallation = installation.getDbInstallation(true, false);
        if (dbInstallation == null) {
            return;
        }
        if (!(installation.getMode() instanceof SetupModeUninstall)) {
            // (we have selected remove only the FOCAL of this installation)
            return;
        }

        if (installation instanceof ComponentInstallationPerInstance) {
            // (per-instance installations whose data is shared with other instances)
            if (dbInstallation.getInstallationInstances(true).size() > 1) {
                // (other instances existing) - the DB-installation stays in the list (not counted as uninstall-all)
                return;
            }
        }

        // (at this point the installation is removed entirely - drop it from the remaining server installations)
        Iterator<DbInstallation> installationsIterator = serverInstallations.iterator();
        // Every entry with the same id is removed, not just the first, so a duplicate in the
        // server's list cannot keep BA installed.
        while (installationsIterator.hasNext()) {
            DbInstallation checkRemove = installationsIterator.next();
            if (checkRemove.getId() == dbInstallation.getId()) {
                installationsIterator.remove();
            }
        }
    }
}
