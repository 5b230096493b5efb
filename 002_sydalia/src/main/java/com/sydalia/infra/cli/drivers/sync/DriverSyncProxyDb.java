/*
 * Syncs one proxy. getInput picks it from the optional proxy-alias argument, or else from
 * getArguments().getProxy(), and also reads the full flag. getInput must run first because the
 * sync call reads both fields it sets.
 */
package com.sydalia.infra.cli.drivers.sync;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

public class DriverSyncProxyDb extends DriverRunThroughMainLocally
{
    /**
     * True when the "full" argument is given as true; it is false when the argument is absent.
     */
    private boolean m_full;
    /**
     * The target proxy, set by getInput from the alias when one is given and from the resolved
     * arguments otherwise.
     */
    private DbProxy m_dbProxy;
   
    public void doWorkOnMainJvm() throws PssInternalException
    {
        getInput();
        
        // m_full is the fourth argument; the other flags are fixed to true for every call.
        SyncProxy.syncToProxy(m_dbProxy.getId(),
                              true,
                              true,
                              m_full,true,true);
    }
   
    private void getInput() throws PssInternalException
    {
        String proxyAlias = getArguments().getArgument("proxy-alias", false);
        if (proxyAlias != null)
        {
            m_dbProxy = DbProxy.loadByAlias(proxyAlias, false);
        }
        else
        {
            //the user didnt specify a proxy alias so he must have specified a server
       	 
            m_dbProxy = getArguments().getProxy();
         
        }
        m_full = getArguments().getArgumentAsBooleanWithDefault("full", false);
    }
    
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("proxy-alias");
        getArguments().addValidArgument("full");
    }
}
