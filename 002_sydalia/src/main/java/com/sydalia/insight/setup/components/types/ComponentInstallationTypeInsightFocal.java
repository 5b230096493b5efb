/*
 * Defines the Insight focal installation type. When the component is added, it loads three default
 * registry files from an "isfocalpoint" folder into the registry. It also supplies the Insight
 * focal package specifier and builds the installer list. registryAdd writes the connection pool
 * definition first. It then creates each product directory before loading that product's file into
 * it. Removal leaves the registry as it is.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightFocal;
import com.sydalia.insight.setup.components.installers.focals.InstallerInsightFocal;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeInsightFocal extends ComponentInstallationTypeFocal {

    public ComponentInstallationTypeInsightFocal() {
        super(RegisteredProductInsight.PRODUCT_CODE);
    }

    /**
     * Loads IS.xml into the JDBC pool path, then focalpoint.xml and oa_servlet.xml into their
     * product directories. Each product directory is created through RegistryWrapper before its
     * file is written. The source names use File.separator so they resolve on the local platform.
     * The server argument is not used.
     */
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
        RegistryDefaultFile defaultFile = new RegistryDefaultFile("isfocalpoint" + File.separator + "IS.xml");
        defaultFile.setToRegistry("registry/connection-pools/jdbc/pools/IS", process.getProxy());
        String originPath = "/registry/products/insight/focalpoint";
        RegistryWrapper.createDir(originPath, process);
        defaultFile = new RegistryDefaultFile("isfocalpoint" + File.separator + "focalpoint.xml");
        defaultFile.setToRegistry(originPath, process.getProxy());
        originPath = "/registry/products/insight/oa_servlet";
        RegistryWrapper.createDir(originPath, process);
        defaultFile = new RegistryDefaultFile("isfocalpoint" + File.separator + "oa_servlet.xml");
        defaultFile.setToRegistry(originPath, process.getProxy());
    }

    /**
     * Empty, so nothing that registryAdd wrote is removed here.
     */
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierInsightFocal();
    }

    /**
     * Adds three installers in this order: Insight focal, focal informer, agent control framework.
     */
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation installation) throws PssInternalException {
        Installers installers = new Installers();
        installers.addInstaller(new InstallerInsightFocal(setupProcess, installation));
        installers.addInstaller(new InstallerFocalInformer(setupProcess, installation));
        installers.addInstaller(new AgentControlFramework(setupProcess, installation));
        return installers;
    }
}
