/*
 * Installs the requested updates on the selected servers and reports any post-update action items.
 * The closing notify and the standard cache update on main both sit in the finally block, so they
 * run even when install throws.
 */
package com.sydalia.infra.cli.drivers.update;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateManager;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;

public class DriverUpdateInstall extends DriverUpdateGetManagerAndSetServers
{
    protected void doWorkOnMainJvm() throws PssInternalException
    {
        Update.verifyPermissions(getUserId(), false);
        UpdateManager manager = getManager();
        
        // Notified with true here, and notified with false in the finally block below, so every
        // exit from install is bracketed by the pair.
        manager.parallelNotify(null, true);
        
        try
        {
            ActionItems items = manager.install(null);
    
            // An empty item set only prints a message; otherwise the items are listed to the
            // output file derived from "post_update_action_items".
            if (items.getSize()==0)
            {
                CliLogger.infoToScreen("No post action items required");
            }
            else
            {
                CliLogger.infoToScreen("Post-update action items produced");
                items.list(getOutputFile("post_update_action_items"), getUserManager());
            }
        }
        finally
        {       
            manager.parallelNotify(null, false);
            CacheUpdate.updateMainStandard();
        }
    }

    protected void updateRequestor(ClientRequestor requestor)
    {
        // 3*3600*1000 = 10,800,000 ms, which is three hours.
        requestor.setTimeout(3*3600*1000); //overrides the default timeout with three hours
    }
}
