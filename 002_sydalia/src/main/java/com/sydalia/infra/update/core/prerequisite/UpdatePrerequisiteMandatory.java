/*
 * A prerequisite with no target update. It resolves to no node, is not a direct bundle and ignores
 * renames, so it is written as the bare prerequisite element.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.shared.util.exception.PssInternalException;

public class UpdatePrerequisiteMandatory extends UpdatePrerequisite 
{ 
    public UpdatePrerequisiteMandatory ()
    {
    }
    
    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative (AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode updateCheckedMode) 
    	throws PssInternalException
    {
    	// Null means this entry adds no server and update node.
    	return null;
    }

    public boolean isDirectBundle () 
    	throws PssInternalException
    {
    	return false;
    }

	public void renameAll (UpdateId oldUpdateId, UpdateId newUpdateId)
	{
	}    
}
