/*
 * Adds to the base prerequisite the id of another update it points at, and a flag marking that
 * update as a sub-update. Both reach the key and the XML: the id becomes the element text and the
 * flag becomes the is-sub-update attribute.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public abstract class UpdatePrerequisiteAnotherUpdate extends UpdatePrerequisite 
{
	private UpdateId m_updateId;	
	private boolean m_isSubUpdate = false;
		    
    public UpdatePrerequisiteAnotherUpdate (UpdateId updateId, boolean isSubUpdate)
    	throws PssInternalException
    {
    	m_updateId = updateId;    	
    	m_isSubUpdate = isSubUpdate;
    }
    
    public UpdateId getUpdateId () { return m_updateId; }
    public boolean isSubUpdate () { return m_isSubUpdate; }
    
	public String getKey()
    {
		return super.getKey()+" "+m_updateId.toString();
    }
    
    public Element toXml ()
    {
    	Element root = super.toXml();
    	root.setText(m_updateId.toString());
    	root.setAttribute("is-sub-update", Boolean.toString(m_isSubUpdate));
    	return root;
    }

	public void renameAll (UpdateId oldUpdateId, UpdateId newUpdateId)
	{
		// Only an entry that points at oldUpdateId changes, and the sub-update flag is kept as it
		// was.
		if (m_updateId.equals(oldUpdateId))
		{
			m_updateId = newUpdateId;
		}
	}
}
