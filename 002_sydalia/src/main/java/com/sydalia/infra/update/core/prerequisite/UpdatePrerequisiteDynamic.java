/*
 * A prerequisite on another update that is not bundled directly. It carries a dependency type and
 * a bundling-allowed flag, and both reach the key and the XML. The type picks, from the given
 * server and the update, the server the requirement applies to. When that server is listed and
 * still needs the install, resolution returns a node that either asks for the update to be applied
 * along with this one or blocks, depending on the flag. isServerBlocked answers the same question
 * as a boolean.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdate;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.type.UpdatePrerequisiteType;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class UpdatePrerequisiteDynamic extends UpdatePrerequisiteAnotherUpdate 
{	
	private boolean m_isBundlingAllowed;
	private UpdatePrerequisiteType m_type;
    
    public UpdatePrerequisiteDynamic (UpdateId updateId, boolean isSubUpdate, boolean isBundlingAllowed, UpdatePrerequisiteType type)
    	throws PssInternalException
    {
    	super(updateId, isSubUpdate);
    	m_isBundlingAllowed = isBundlingAllowed;    	
    	m_type = type;
    }
    
    public boolean isBundleAllowed () { return m_isBundlingAllowed; }
    public UpdatePrerequisiteType getPrerequisiteType () { return m_type; }
    
	public String getKey()
    {
		return super.getKey()+" "+m_isBundlingAllowed+" "+m_type;
    }
    
    public Element toXml ()
    {
    	Element root = super.toXml();
    	root.setAttribute("bundled", "false");
    	// The dependency attribute holds the type's code, not its toString text.
    	root.setAttribute("dependency", m_type.getCode());
    	root.setAttribute("bundling-allowed", Boolean.toString(m_isBundlingAllowed));    	
    	return root;
    }
    
    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative (AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode updateCheckedMode) 
    	throws PssInternalException
    {    	
    	// required update to latest version that is affected by this update 
    	Update update = UpdateLoader.loadUpdate(getUpdateId());    	    	    	
        AppliedUpdate appliedUpdate = appliedUpdates.getNewestIncludedUpdate(update, true, false);        
        if (appliedUpdate == null)
        {
        	return null;
        }
        update = appliedUpdate.getUpdate();
        
        // The required server may differ from the given one, so the membership and install checks
        // below test the required server.
        DbServer requiredServer = m_type.getServer(dbServer, update);
    	if (!update.getServersByFilter(false, true).contains(requiredServer))
    	{
    		return null;
    	}
    	// A required server that no longer needs the install yields no node, so nothing is
    	// demanded and nothing is blocked.
    	if (!update.isServerRequireInstall(requiredServer, true))
    	{
    		return null;    			
    	}
    	    	
    	ServerStatus status;
    	// The flag alone picks the status: true lets the required update be applied together with
    	// this one, and false blocks the server.
    	if (m_isBundlingAllowed)
    	{
    		status = ServerStatus.APPLY_REQUIRED;
    	}
    	else
    	{
    		status = ServerStatus.BLOCKED_DUE_TO_PREREQUIREMENTS;    		
    	}
    	// The caller's checked mode is ignored and IMPLICIT is used every time. The node is built
    	// for the required server, which may not be the server passed in.
    	ServerAndUpdateNode node = new ServerAndUpdateNode(requiredServer, status, update, UpdateCheckedMode.IMPLICIT, this, 0L);	// zero level
    	return node;    	
    }
    
    /**
     * Unlike the method above, this checks the named update itself, not the newest one including
     * it; like it, this tests the server derived from the type.
     */
    public boolean isServerBlocked (DbServer originServer) throws PssInternalException
    {
    	// Returns true only when all three checks pass: the required server is among the update's
    	// filtered servers, it still needs the install, and bundling is not allowed. Any check
    	// that fails returns false, meaning not blocked.
    	Update required = UpdateLoader.loadUpdate(getUpdateId());
    	    	
        DbServer requiredServer = m_type.getServer(originServer, required);
    	if (!required.getServersByFilter(false, true).contains(requiredServer))
    	{
    		return false;
    	}
    	if (!required.isServerRequireInstall(requiredServer, true))
    	{
    		return false;    			
    	}
    	    	
    	if (m_isBundlingAllowed)
    	{
    		return false;
    	}
    	return true;    	
    }
    
    public boolean isDirectBundle ()
    	throws PssInternalException
    {
    	// Never a direct bundle, so getPrerequisitesBundle(false) keeps it.
    	return false;
    }
    
    public String toString ()
    {
    	return "dynamic bundling-allowed "+isBundleAllowed()+" type "+m_type+" "+getUpdateId();
    }    
}
