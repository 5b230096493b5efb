/*
 * Describes the remote-collector installation type, which extends ComponentInstallationType
 * directly and supplies no installers of its own. Its real work happens when it is added to a
 * server's database. After the inherited dbAdd, it loads the OS-technology instances for the
 * server's proxy and narrows them with the J2EE product's filter. It then links each remaining
 * instance to this server's remote-collector installation, creating a DbInstanceInstallation only
 * where none exists. The registry hooks do nothing, every server is valid, and files come from the
 * agent package specifier.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.insight.setup.components.files.PackagesSpecifierInsightAgent;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallationTypeInsightRemoteCollector extends ComponentInstallationType
{
    public ComponentInstallationTypeInsightRemoteCollector()
    {
        super(RegisteredProductInsight.PRODUCT_CODE, RegisteredProductInsight.INSTALLATION_REMOTE);
    }
    
    @Override
	public boolean isServerValid(DbServer a_server) throws PssInternalException {
		return true;
	}
    
    public void registryAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
    }
    
    protected boolean dbAdd(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
        // The base add runs first, and instances are connected whether or not it reported a new
        // row. The flag returned is the base result alone, so linking never changes it.
        boolean added = super.dbAdd(a_process, a_server);
        
        connectAllInstances(a_process, a_server);
        
        return added;
    }
    
    private void connectAllInstances(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
        // Instances are looked up by the OS technology under the proxy of the server being added.
        DbInstances instances = DbInstances.loadByTechnology(a_server.getProxy(), RegisteredProductInsight.TECHNOLOGY_OS, true);
        
        // The J2EE product's filter narrows the list, so only instances it keeps are linked to the
        // remote collector.
        instances = RegisteredProductJ2ee.filterInstances(instances, true);
        
        // The installation is fetched once before the loop, so every instance is linked to the
        // same installation row.
        DbInstallation remoteCollector = getDbInstallation(a_server, false, true);
        
        // An empty instance list links nothing and returns without error.
        for(DbInstance instance : instances)
        {
            connect(instance, remoteCollector);
        }
    }
    
    private void connect(DbInstance a_instance, DbInstallation a_remoteCollector) throws PssInternalException
    {
        // Existing links are looked up first, so running dbAdd twice on the same server adds no
        // duplicate row.
        DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(a_instance, a_remoteCollector, false);
        
        if(dbInstanceInstallation != null)
        {
            return;
        }
        
        // A link is created only when the lookup found none, and add stores it.
        dbInstanceInstallation = new DbInstanceInstallation(a_instance, a_remoteCollector, true);
        
        dbInstanceInstallation.add();
    }

    public void registryLoad(SetupProcess a_process) throws PssInternalException
    {
    }
    
    public void registryRemove(SetupProcess a_process, DbServer a_server) throws PssInternalException
    {
    }
    
    public PackagesSpecifier getFilesHandler() throws PssInternalException
    {
    	return new PackagesSpecifierInsightAgent();
    }
    
    public Installers getInstallers(SetupProcess a_process, ComponentInstallation a_installation) throws PssInternalException
    {
        // Returns null rather than an empty Installers, so this type yields no installer set.
        return null;
    }
}
