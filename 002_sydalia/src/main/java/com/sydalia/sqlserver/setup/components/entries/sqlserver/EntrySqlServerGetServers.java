package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Server selection for the SQL Server collector, defaulting to the server part of the chosen
 * instance.
 */
public class EntrySqlServerGetServers extends EntryGetServers
{
    public EntrySqlServerGetServers(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess, RegisteredProductSqlServer.TYPE_COLLECTOR);
    }

    /**
     *  Sets the default server to the one whose name matches the server part of the selected instance name.
     */
    @Override
    protected void handleDefaults( ) throws PssInternalException
    {
        super.handleDefaults( );
        
        String instanceName = getSetupProcess().getParameters().getParameterValue("instance-name",false);

        if ( instanceName == null || instanceName.equals("")) 
        	return;
       	
		// Instance names are either "SERVER" or "SERVER\INSTANCE"; for example "DB1\PROD" gives
		// "DB1" and "DB1" stays "DB1".
		String instanceServer = instanceName;
		if (instanceName.indexOf("\\")!=-1)
			instanceServer = instanceName.substring(0,instanceName.indexOf("\\"));
			       
		// here we need to set the default for server names by searching for the selected server
        for ( DbServer dbServer : DbServers.loadByProxy(getSetupProcess().getProxy(),true,true))
        {
            if (isValid(dbServer))
            {
				// Matching ignores case, since instance names are upper-cased elsewhere while
				// server names may not be.
				if (instanceServer.equalsIgnoreCase(dbServer.getName()))
				{
					// If several valid servers match, the last one in the loop becomes the
					// default.
					getDefaults().setDefaultValue(getRequiredField(), dbServer.getName(),false);
				}
			}
        }
    }
}
