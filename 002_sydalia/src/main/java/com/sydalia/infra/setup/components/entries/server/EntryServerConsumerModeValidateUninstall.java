/*
 * Refuses to remove the consumer role from a server while J2EE-technology instances remain, unless
 * the proxy lists more than one consumer server. isUninstallConsumer decides first whether a
 * removal is happening at all. Only then are the instances loaded, filtered through
 * RegisteredProductJ2ee, and counted, followed by the consumer servers. Simulated passes never
 * change this entry's done state.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerConsumerModeValidateUninstall extends CollectionEntryNoResponse
{
    private ServerEntryUtil m_util;

    public EntryServerConsumerModeValidateUninstall(SetupProcess setupProcess, String serverName, String installedServer) throws PssInternalException
    {
        super(setupProcess);

        this.addScope("detected-proxy-id");

        m_util = new ServerEntryUtil(serverName, installedServer);
        m_util.handleScope(this);
    }

    @Override
    protected boolean isScopeExist(boolean ignoreSetupMode) throws PssInternalException
    {
        if (!m_util.isScopeExists(this, "server-machine-consumer-mode-", ignoreSetupMode))
        {
            return false;
        }
        return super.isScopeExist(ignoreSetupMode);
    }
    
    @Override
    public void setDone(boolean done, boolean simulate)
    {
        // In simulate mode the call returns before reaching the base class, so simulation neither
        // marks the entry done nor clears it.
        if (simulate)
        {
            return;
        }
        super.setDone(done, simulate);
    }

    @Override
    public boolean isMandatory() throws PssInternalException
    {
        return false;
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Install runs, servers that are not consumers, and servers that keep their consumer flag
        // all leave here without any database lookup.
        if (!isUninstallConsumer())
        {
            return;
        }

        DbProxy dbProxy = this.getSetupProcess().getProxy();
        DbInstances dbInstances = DbInstances.loadByTechnology(dbProxy, RegisteredProductJ2ee.TECHNOLOGY_J2EE, false);
        dbInstances = RegisteredProductJ2ee.filterInstances(dbInstances, true);

        // With no matching instances left, nothing blocks the removal.
        if (dbInstances.size() == 0)
        {
            return;
        }

        DbServers dbServers = DbServers.loadByProxy(dbProxy, true, false);
        dbServers = dbServers.filterByConsumer(true);
        // Example: two or more servers with the consumer flag lets the removal proceed. One or
        // none reaches the exception below.
        if (dbServers.size() > 1)
        {
            return;
        }

        InfraException infraException = new InfraException(null, "unable to uninstall consumer while JR instances still exist");
        throw infraException;
    }

    private boolean isUninstallConsumer() throws PssInternalException
    {
        // A fresh install has no installed consumer to remove.
        if (this.getSetupProcess().getMode().equals(FactorySetupMode.INSTALL))
        {
            return false;
        }

        DbServer dbServer = m_util.getInstalledDbServer(this);

        if (!dbServer.getConsumer())
        {
            return false;// no consumer in the DB
        }

        String consumerModeParameter = m_util.getParameterName(this, "server-machine-consumer-mode-");

        // The DB still marks this server as a consumer, but the collected parameter turned it off;
        // that counts as removing the consumer.
        if (!this.getParameters().getParameterValueAsBoolean(consumerModeParameter, true))
        {
            return true; // the consumer exists in db cleared on collection entry
        }

        // With the flag still set, removal is assumed only when a server setup process is
        // uninstalling. Any other mode returns false.
        if (this.getSetupProcess() instanceof SetupProcessServer && this.getSetupProcess().getMode().equals(FactorySetupMode.UNINSTALL))
        {
            return true; // uninstalling a server that contains a consumer
        }
        return false;
    }
}
