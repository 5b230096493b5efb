/*
 * Describes the storage mapping installation type, which keeps storage settings under a registry
 * directory named after a database server. On install, registryAddPerInstance creates that
 * directory, copies the settings in install mode and syncs the directory to the proxy.
 * registryLoad copies the same settings with install mode off, passing on the caller's passwords.
 * Both paths go through copy, which rebuilds all ten parameter fields first, so the fields only
 * ever hold the parameters of the latest call. Gatekeeper and ASM values are copied only when
 * their enabled flag is set, and ASM settings are skipped outside an Oracle environment.
 */
package com.sydalia.storage.setup.components.types;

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
import com.sydalia.infra.setup.core.installers.predefined.InstallerBaseInstanceApptiers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterBoolean;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryParameterInt;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;
import com.sydalia.storage.setup.components.files.PackagesSpecifierStorageMapping;
import com.sydalia.storage.setup.components.installers.InstallerInstanceStorageMapping;
import com.sydalia.storage.setup.components.installers.InstallerStorageMapping;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

public class ComponentInstallationTypeStorageMapping extends ComponentInstallationTypeCollector {
    /**
     * These fields stay null until initRegistryParameters runs and are replaced on each copy call.
     */
    private RegistryParameter m_emcDatabaseFile;
    private RegistryParameterBoolean m_emcGateEnabled;
    private RegistryParameter m_emcGateIp;
    private RegistryParameterInt m_emcGatePort;
    private RegistryParameterBoolean m_emcAsmEnabled;
    private RegistryParameter m_emcAsmInstance;
    private RegistryParameterInt m_emcAsmPort;
    private RegistryParameter m_emcAsmHome;
    private RegistryParameter m_emcAsmUser;
    private RegistryParameterEncrypted m_emcAsmEncryptedPassword;

    public ComponentInstallationTypeStorageMapping() {
        super(RegisteredProductStorage.PRODUCT_CODE, RegisteredProductStorage.INSTALLATION_MAPPING);
    }

    @Override
    public boolean isServerValid(DbServer server) throws PssInternalException {
        return true;
    }

    private String getRegistryPath(DbServer server) throws PssInternalException {
        // For example, a server named db1 gives /registry/instances/storage/db1/, and the trailing
        // slash lets each parameter key be appended directly.
        String path = "/registry/instances/storage/" + server.getName() + "/";
        return path;
    }

    @Override
    public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException {
    }

    private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException {
        // The process must be a SetupProcessTierStorageMapping, or this cast throws
        // ClassCastException. The paths come from its collector database server, not from any
        // server argument.
        SetupProcessTierStorageMapping process = (SetupProcessTierStorageMapping) setupProcess;
        String path = getRegistryPath(process.getCollectorDbServer());

        m_emcDatabaseFile = 
            new RegistryParameter("emc-database-file", path + "emc-database-file");

        m_emcGateEnabled = 
            new RegistryParameterBoolean("emc-gatekeeper-enabled", path + "emc-gatekeeper-enabled");
        m_emcGateIp = 
            new RegistryParameter("emc-gatekeeper-ip", path + "emc-gatekeeper-ip");
        m_emcGatePort = 
            new RegistryParameterInt("emc-gatekeeper-port", path + "emc-gatekeeper-port");
        
        m_emcAsmEnabled = 
            new RegistryParameterBoolean("emc-asm-enabled", path + "emc-asm-enabled");
        m_emcAsmInstance = 
            new RegistryParameter("emc-asm-instance", path + "emc-asm-instance");
        m_emcAsmUser = 
            new RegistryParameter("emc-asm-user", path + "emc-asm-user");
        m_emcAsmPort = 
            new RegistryParameterInt("emc-asm-port", path + "emc-asm-port");
        // ASM home is a directory path, so it is created as a plain RegistryParameter, like the
        // field.
        m_emcAsmHome = 
            new RegistryParameter("emc-asm-home", path + "emc-asm-home");
        // The parameter name ends in encrypted-password, while its registry key under the path
        // ends in password. The false flag is passed to RegistryParameterEncrypted unchanged.
        m_emcAsmEncryptedPassword = 
            new RegistryParameterEncrypted(
                "emc-asm-encrypted-password", path + "emc-asm-password", false);
        
    }

    private void copy(SetupProcess process, boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
        // The parameters are rebuilt before any copy because their paths depend on the collector
        // server of this process.
        initRegistryParameters(process);

        m_emcDatabaseFile.copy(process, installMode);
        // The enabled flag is copied before it is read, so the branch below sees the value just
        // copied.
        m_emcGateEnabled.copy(process, installMode);

        if (m_emcGateEnabled.getValueBoolean()) {
            m_emcGateIp.copy(process, installMode);
            m_emcGatePort.copy(process, installMode);
        }
        else {
            /* if not enabled, delete the stored values */
            if (installMode) {
                m_emcGateIp.deleteFromRegistry(process);
                m_emcGatePort.deleteFromRegistry(process);
            }
        }

        copyAsmSettings(process, installMode, loadPasswords);
    }

    private void copyAsmSettings(SetupProcess process,
                                 boolean installMode, LoadPasswords loadPasswords) throws PssInternalException {
        DbProxy proxy = process.getProxy();
        ProxyConfiguration proxyConf = new ProxyConfiguration(proxy);
        // Outside an Oracle environment ASM is skipped. A load forces the enabled flag to false
        // and writes it through setToParameter, while install mode changes nothing.
        if (!proxyConf.isOracleEnvironment()) {
            if (!installMode) {
                m_emcAsmEnabled.setValue(false);
                m_emcAsmEnabled.setToParameter(process,loadPasswords);
            }
            return;
        }

        m_emcAsmEnabled.copy(process, installMode);

        // When ASM is enabled, all five ASM values are copied, and the password uses
        // loadPasswords, which is null in install mode.
        if (m_emcAsmEnabled.getValueBoolean()) {
            m_emcAsmInstance.copy(process, installMode);
            m_emcAsmPort.copy(process, installMode);
            m_emcAsmHome.copy(process, installMode);
            m_emcAsmUser.copy(process, installMode);
            m_emcAsmEncryptedPassword.copy(process, installMode, loadPasswords);
        }
        else {
            /* if not enabled, delete the stored values */
            if (installMode) {
                m_emcAsmInstance.deleteFromRegistry(process);
                m_emcAsmPort.deleteFromRegistry(process);
                m_emcAsmHome.deleteFromRegistry(process);
                m_emcAsmUser.deleteFromRegistry(process);
                m_emcAsmEncryptedPassword.deleteFromRegistry(process);
            }
        }
        
    }

    
    @Override
    public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
        String path = getRegistryPath(server);
        // The directory is created before copy writes into it and is synced to the proxy only
        // after copy finishes, so the proxy gets the copied values.
        RegistryWrapper.createDir(path, process);
        copy(process,true/*installmode*/,null);
        QuickRegistryFileSync.syncFileToProxyByPath(path, process.getProxy().getId(),false);
    }
    
    @Override
    public void registryLoad(SetupProcess process, LoadPasswords loadPasswords) throws PssInternalException {
        // Load mode never deletes registry entries, and it writes the ASM enabled flag only in the
        // non-Oracle case.
        copy(process,false, loadPasswords);
    }

    @Override
    public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException {
        /**
         * nothing to do here....
         */
    }
    
    @Override
    public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance instance) throws PssInternalException {
        // Deletes the per-server directory path that registryAddPerInstance created, without
        // deleting individual parameters first.
        String path = getRegistryPath(server);
        RegistryWrapper.delete(path, process);
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException {
        return new PackagesSpecifierStorageMapping();
    }

    @Override
    public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException {
        // Four installers are added in this order: storage mapping, its instance installer, the
        // base instance apptiers installer, and agent control with false.
        Installers installers = new Installers();

        installers.addInstaller(new InstallerStorageMapping(process,installation));
        installers.addInstaller(new InstallerInstanceStorageMapping(process));
        installers.addInstaller(new InstallerBaseInstanceApptiers(process));
        installers.addInstaller(new AgentControl(process,installation,false));
        
        return installers;
    }
    
}
