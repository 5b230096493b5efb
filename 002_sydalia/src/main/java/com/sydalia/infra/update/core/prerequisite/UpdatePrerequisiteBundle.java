/*
 * A prerequisite that bundles another update directly; it is written with bundled=true and reports
 * itself as a direct bundle. Resolution loads the named update and moves to the newest applied
 * update that includes it. If the server is among that update's filtered servers, it returns a
 * level-zero node whose status comes from the server's pair in that update.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdate;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class UpdatePrerequisiteBundle extends UpdatePrerequisiteAnotherUpdate 
{ 
    public UpdatePrerequisiteBundle (UpdateId updateId, boolean isSubUpdate)
    	throws PssInternalException
    {
    	super(updateId, isSubUpdate);
    }
    
    public Element toXml ()
    {
    	Element root = super.toXml();
    	root.setAttribute("bundled", "true");
    	return root;
    }

    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative (AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode updateCheckedMode)
		throws PssInternalException
	{
    	Update update = UpdateLoader.loadUpdate(getUpdateId());    	    	    	
        AppliedUpdate appliedUpdate = appliedUpdates.getNewestIncludedUpdate(update, true, false);
        // No applied update includes the named one, so this entry contributes no node.
        if (appliedUpdate == null)
        {
        	return null;
        }
        update = appliedUpdate.getUpdate();
    	// The test is made against the newest including update, not against the one named by this
    	// entry.
    	if (!update.getServersByFilter(false, true).contains(dbServer))
    	{
    		return null;
    	}
    	    	
    	// get variant of server to update to - the same OS DB server that server is
 		ServerUpdatePair pair = update.getServersPerUpdate(null).getFirstByServer(dbServer);   		
    	// The caller's checked mode is passed through unchanged, unlike the dynamic variant.
    	ServerAndUpdateNode node = new ServerAndUpdateNode(dbServer, pair.getStatus(), update, updateCheckedMode, this, 0L); // zero level
    	return node;
	}
    
    public boolean isDirectBundle ()
    	throws PssInternalException
    {
    	return true;
    }
    
    public String toString ()
    {
    	return "bundle "+getUpdateId();
    }
}
