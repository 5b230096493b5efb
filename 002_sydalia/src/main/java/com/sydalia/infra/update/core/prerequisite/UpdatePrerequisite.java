/*
 * Base type for one prerequisite of an update. It is keyed by its simple class name and written as
 * an empty prerequisite element that subclasses fill in. Subclasses decide how the entry resolves
 * against applied updates for a server, whether it is a direct bundle, and how it follows an
 * update rename.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.shared.util.exception.PssInternalException;

import net.sourceforge.retroweaver.runtime.java.lang.Class_;

import org.jdom.Element;

public abstract class UpdatePrerequisite 
{
	private static final String ELEMENT_PREREQUISITE = "prerequisite";

	public String getKey()
    {
		// Class_ supplies getSimpleName here, so the key is the bare class name, such as
		// UpdatePrerequisiteMandatory.
		return Class_.getSimpleName(getClass());
    }
	
	public String toString ()
	{
		return getKey();
	}	
    
    public Element toXml ()
    {
    	Element root = new Element(ELEMENT_PREREQUISITE);
    	return root;
    }
	
	public abstract ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative (AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode updateCheckedMode) throws PssInternalException;

	public abstract boolean isDirectBundle () throws PssInternalException;	
	
	public abstract void renameAll (UpdateId oldUpdateId, UpdateId newUpdateId);	
}
