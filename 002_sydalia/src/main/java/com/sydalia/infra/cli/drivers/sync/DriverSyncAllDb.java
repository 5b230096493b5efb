/*
 * Syncs all proxies from the main database. The boolean "full" argument defaults to false; when it
 * is true, the DeleteAll query from in_sync.xml runs first. The same flag is then passed to
 * syncToAllProxies.
 */
package com.sydalia.infra.cli.drivers.sync;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.SyncProxy;

public class DriverSyncAllDb extends DriverRunThroughMainLocally
{
   
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        boolean isFull = getInput();
        // Only a full run issues the DeleteAll query; an incremental run goes straight to the
        // sync.
        if (isFull)
        	I3DbQuery.runAndCheck("DeleteAll", "in_sync.xml");
        
        SyncProxy.syncToAllProxies(isFull,true,true);
    }
   
    private boolean getInput() throws PssInternalException
    {
        return getArguments().getArgumentAsBooleanWithDefault("full", false);
    }
    
    protected void addValidArguments() throws PssInternalException
    {
        getArguments().addValidArgument("full");
    }
}
