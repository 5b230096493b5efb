/*
 * Describes the symmetric collector installation type, which holds one setting, the symmetric API
 * path, under the collector server's storage/symmetrix tree. registryAdd creates the product tree
 * and the server's tree through the DbServer's proxy, loads db2/ud-col-storage.xml under the
 * server's storage node, copies the setting in install mode and syncs its path to the setup
 * process's proxy. registryLoad copies it with install mode off. dbRemove calls reportUsage(false)
 * and runs the base removal only when no symmetric-mapping installation remains on the instance's
 * server.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeDb2SymmetricCollector extends ComponentInstallationType
{
    /**
     * Reassigned on every copy call, so it reflects the collector server name of the process
     * passed most recently.
     */
    private RegistryParameter m_apiPath;
    
    public ComponentInstallationTypeDb2SymmetricCollector()
    {
        super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SYMMETRIC_COLLECTOR);
    }
    
    private void initRegistryParameters(SetupProcess setupProcess) throws PssInternalException
    {
        // Requires a SetupProcessTierWithCollector, because the path is built from its collector
        // server name; other process kinds fail with a ClassCastException.
        SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) setupProcess;
                        
        // The third argument is a product-tree path ending in the same pss_symm_db_file name; for
        // a collector server named col1 the main path is
        // /registry/servers/col1/storage/symmetrix/pss_symm_db_file.
        m_apiPath     = new RegistryParameter("symmetric-api-path",getRegistryPath(process),RegisteredProductDb2.getProductRegistryPath(setupProcess) + "/pss_symm_db_file");
    }
    
    private String getRegistryPath(SetupProcessTierWithCollector setupProcess) throws PssInternalException
    {
        return "/registry/servers/" + setupProcess.getCollectorServerName() + "/storage/symmetrix/pss_symm_db_file" ;
    }
    
    private void copy(SetupProcess setupProcess, boolean installMode) throws PssInternalException
    {
        // Initialising inside copy, unlike the SAP type, means m_apiPath is set before it is used
        // on every path into copy.
        initRegistryParameters(setupProcess);        
        m_apiPath.copy(setupProcess, installMode);
    }
    private void registryDefaultsForStorage(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {   
        String PRODUCT_REGISTRY_TREE = RegisteredProductDb2.getProductRegistryPath(setupProcess);
        // Both trees are created through the DbServer's proxy, not the setup process's proxy that
        // registryAdd later syncs to.
        RegistryWrapper.createDir(PRODUCT_REGISTRY_TREE, dbServer.getProxy());
        
        String _storageRegistryTree = "/registry/servers/" + dbServer.getName();
        RegistryWrapper.createDir(_storageRegistryTree, dbServer.getProxy());
        
        // For a server named db1 the defaults are written under /registry/servers/db1/storage.
        new RegistryDefaultFile("db2/ud-col-storage.xml").setToRegistry(_storageRegistryTree + "/storage", dbServer.getProxy());
    }
    
    @Override
    protected void dbRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        // The cast limits removal to tier processes, and usage is reported for the process's
        // DbInstance rather than for the dbServer argument.
        SetupProcessTier appTier = (SetupProcessTier) setupProcess;
        DbInstance dbInstance = appTier.getDbInstance();
        StorageInstances storageInstances = new StorageInstances(dbInstance);
        storageInstances.reportUsage(false);

        DbServer server = dbInstance.getServer();
        // The lookup uses the instance's own server; a symmetric-mapping installation found there
        // stops the base removal from running.
        DbInstallation dbInstallation = DbInstallation.loadByServerAndComponentInstallationType(server, RegisteredProductDb2.TYPE_SYMMETRIC_MAPPING, true, false);
        
        if (dbInstallation == null)
        {
            super.dbRemove(setupProcess, dbServer);
        }
    }

    @Override
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
        return null;
    }

    @Override
    public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        return null;
    }

    @Override
    public boolean isServerValid(DbServer dbServer) throws PssInternalException
    {
        return true;
    }
    
    @Override
    public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
        registryDefaultsForStorage(setupProcess, dbServer);
        copy(setupProcess, true);        
        SetupProcessTierWithCollector processAppTierWithCollector = (SetupProcessTierWithCollector) setupProcess;        
        QuickRegistryFileSync.syncFileToProxyByPath(getRegistryPath(processAppTierWithCollector), setupProcess.getProxy().getId(), false);
    }

    @Override
    public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
    {
    }
    
    @Override
    public void registryLoad(SetupProcess setupProcess) throws PssInternalException
    {
        copy(setupProcess, false);         
    }
}
