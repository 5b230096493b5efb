/*
 * Defines the setup behaviour of the .NET collector installation. It accepts only Windows servers,
 * supplies the collector's package specifier and installers, and keeps per-instance registry
 * values. registryAddPerInstance and registryLoad both go through copy, which rebuilds four
 * RegistryParameter fields from the process's instance registry path and then copies each one,
 * writing on add and reading on load. Server-level registry hooks are empty, and per-instance
 * removal deletes the instance path.
 */
package com.sydalia.dotnet.setup.components.types;

import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.dotnet.setup.components.files.PackagesSpecifierDotNetCollector;
import com.sydalia.dotnet.setup.components.installers.InstallerDotNetCollector;
import com.sydalia.dotnet.setup.components.installers.InstallerInstanceDotNet;
import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDotNetCollector extends ComponentInstallationTypeCollector {
    /**
     * Registry key for the instance type, used both as the parameter name and as the last path
     * segment under the instance path.
     */
    public static final String TYPE = "type";
    /**
     * These fields are rebuilt by initRegistryParameters on every copy call, so they always point
     * at the instance path of the last process passed in.
     */
    private RegistryParameter m_applicationPool;
    private RegistryParameter m_applicationName;
    private RegistryParameter m_processName;
    private RegistryParameter m_type;

    public ComponentInstallationTypeDotNetCollector() {
        super(RegisteredProductDotNet.PRODUCT_CODE, RegisteredProductDotNet.INSTALLATION_COLLECTOR);
    }

    @Override
    public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException {
        // The cast assumes the .NET tier process; any other SetupProcess throws ClassCastException
        // here.
        SetupProcessTierDotNet process = (SetupProcessTierDotNet) setupProcess;
        String assistPath = process.getInstanceRegistryPath();

        DbProxy dbProxy = process.getProxy();
        // The instance directory is created on the proxy before copy writes values beneath it, and
        // the path is synced to the proxy by id only after all values are written.
        RegistryWrapper.createDir(assistPath, dbProxy);
        copy(process, true, null);

        QuickRegistryFileSync.syncFileToProxyByPath(assistPath, dbProxy.getId(), false);
    }

    @Override
    public void registryRemovePerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance) throws PssInternalException {
        SetupProcessTierDotNet process = (SetupProcessTierDotNet) setupProcess;
        String assistPath = process.getInstanceRegistryPath();

        // Removal works on the whole instance path rather than on the individual parameters.
        RegistryWrapper.delete(assistPath, process);
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
    }

    @Override
    public void registryLoad(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException {
        copy(setupProcess, false, loadPasswords);
    }

    private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessTierDotNet process = (SetupProcessTierDotNet) setupProcess;
        String base = process.getInstanceRegistryPath();

        m_applicationName = new RegistryParameter("application-name", base + "/" + "application-name");
        m_applicationPool = new RegistryParameter("application-pool", base + "/" + "application-pool");
        m_processName = new RegistryParameter("process-name", base + "/" + "process-name");
        m_type = new RegistryParameter(TYPE, base + "/" + TYPE);
    }

    private void copy(SetupProcess process, boolean set, LoadPasswords loadPasswords) throws PssInternalException {
        initRegistryParameters(process);

        // The type is copied before the check below, so m_type.getValue() holds the value just
        // written or loaded. For example, a type of web also copies application-pool, while
        // general skips it.
        m_applicationName.copy(process, set);
        m_processName.copy(process, set);
        m_type.copy(process, set);
        if (DotNetInstanceType.WEB.equals(m_type.getValue()))
            m_applicationPool.copy(process, set);
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        // Compares with equals against a new OsTypeWindows, so the result depends on that type's
        // value equality, not on identity.
        if (server.getOsType().equals(new OsTypeWindows()))
            return true;

        return false;
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierDotNetCollector();
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        // Three installers are added in this order: the collector installer, the .NET instance
        // installer and agent control.
        Installers installers = new Installers();

        installers.addInstaller(new InstallerDotNetCollector(process, installation));
        installers.addInstaller(new InstallerInstanceDotNet(process));
        installers.addInstaller(new AgentControl(process, installation));

        return installers;
    }
}
