package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class DriverUpdateGetManagerAndSetServers extends DriverUpdateGetManagerForUpdates
{
    
    protected void addValidArguments() throws PssInternalException
    {
        super.addValidArguments();
        getArguments().addValidArgument("proxy-alias");
        getArguments().addValidArgument("servers");
        getArguments().addValidArgument("all-servers");
        getArguments().addValidArgument("installation-cd-path");
    }
    
    protected UpdateManager getManager() throws PssInternalException
    {       
        String cdPath = getArguments().getArgument("installation-cd-path", false);
        // Null means no explicit server list was given.
        DbServers dbServers = getArguments().getDbServers(true);
        
        UpdateManager manager = super.getManager();
        
        manager.setCdPath(cdPath);
        if (dbServers == null) {
            //if server is set with no specific -servers argument avoid installation on servers that dont need the update
            manager.getServers();
            if (manager.getServers().getCheckedServers().size() == 0) {
                // Aborts with error code 11242 when no server requires the update.
                throw new InfraException(11242,"not required");                
            }
        } else {
            //if specific servers were set, explicitly instruct the manager to run the update on these servers
            //all other servers will be excluded            
            manager.setServersClearAllSelection();
            manager.setServersChangeSelection(null, dbServers, true);  
        }     
        
        return manager;
    }
}
