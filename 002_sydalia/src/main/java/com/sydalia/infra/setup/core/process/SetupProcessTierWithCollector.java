/*
 * Extends a tier setup process with a collector server. The collector server's name lives in a
 * parameter and is resolved to a DbServer through the process's proxy. The collection entries gain
 * that server's entries plus verify and mandatory-syntax entries. Loading parameters also looks up
 * the monitored instance and records its proxy id.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.tier.EntryTierServerVerify;
import com.sydalia.infra.setup.components.entries.tier.EntryTierSyntaxMandatoryCollectorServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class SetupProcessTierWithCollector extends SetupProcessTier {
    /**
     * Parameter key for the collector server name; SetupProcessTierRemote fills it from the
     * instance's first installation of the collector type when the request leaves it unset.
     */
    public static final String PARAMETER_SERVER_COLLECTOR = "collector-server-machine-name";
    public static final String PARAMETER_ADDON_NETWORK = "install-network";
    public static final String PARAMETER_ADDON_ALERT_CUSTOMIZED = "install-alerts-customized";

    public String getCollectorServerName() throws PssInternalException {
        return getParameters().getParameterValue(PARAMETER_SERVER_COLLECTOR, true);
    }

    /**
     * Returns the collector db server.
     * 
     * @return db collector server
     * @throws PssInternalException
     */
    public DbServer getCollectorDbServer() throws PssInternalException {
        // No caching here, so each call looks up the server again by proxy and current parameter
        // value.
        return DbServer.loadByProxyAndName(getProxy(), getCollectorServerName(), true, true);
    }

    public CollectionEntries getCollectionEntries() throws PssInternalException {
        CollectionEntries entriesCollection = super.getCollectionEntries();
        entriesCollection.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_COLLECTOR, null));
        entriesCollection.addEntry(new EntryTierServerVerify(this));
        entriesCollection.addEntry(new EntryTierSyntaxMandatoryCollectorServer(this));
        return entriesCollection;
    }

    protected void loadSelfParameters(LoadPasswords a_loadPasswords, boolean a_blockByServerVersion) throws PssInternalException {
        // The superclass load runs first so the parameters it sets are in place before the
        // instance lookup reads them.
        super.loadSelfParameters(a_loadPasswords, a_blockByServerVersion);
        DbInstance instance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), getInstanceTechnology(), getInstanceName(), true,
                true);
        getParameters().setParameter("detected-proxy-id", instance.getProxy().getId());
    }

}
