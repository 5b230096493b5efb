/*
 * An ordered list of an update's prerequisites, read from a manifest through
 * FactoryUpdatePrerequisite and written back as a prerequisites element. Queries scan the list for
 * entries that point at another update, asking whether one is a sub-update, matches an id, or
 * disallows bundling. renameAll passes a rename on to every entry.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class UpdatePrerequisites extends LinkedList<UpdatePrerequisite>
{
	private static final String ELEMENT_PREREQUISITES = "prerequisites";

	public UpdatePrerequisites ()
    {
    } 
	
	@SuppressWarnings("unchecked")
	public UpdatePrerequisites (Element manifest) throws PssInternalException
    {
		Element requisites = manifest.getChild(ELEMENT_PREREQUISITES);
		if (requisites == null)
		{
	    	return;
		}
		// Every child of prerequisites goes to the factory, whatever its tag, in document order. A
		// missing element leaves the list empty.
		for (Iterator iter = requisites.getChildren().iterator();iter.hasNext();)
        {
           Element childXml = (Element)iter.next();
           add(FactoryUpdatePrerequisite.produce(childXml));
        } 
    } 
	
	public UpdatePrerequisites getPrerequisitesBundle (boolean isBundled) throws PssInternalException
	{
		// Returns a new list. true keeps only the direct bundles, and false keeps every other
		// entry, including dynamic and mandatory ones.
		UpdatePrerequisites requisites = new UpdatePrerequisites();
		for (UpdatePrerequisite requisite : this)
		{
			if (isBundled == requisite.isDirectBundle())
			{
				requisites.add(requisite);
			}
		}
		return requisites;
	}
    
	public Element toXml ()
    {
    	Element root = new Element(ELEMENT_PREREQUISITES);
    	for (UpdatePrerequisite prerequisite : this)
    	{    		
    		root.addContent(prerequisite.toXml());
    	}
    	return root;
    }
	
	public boolean isMainBundleForAny ()
	{
		// True when any entry that points at another update marks it as a sub-update. Mandatory
		// entries are never counted.
		for (UpdatePrerequisite prerequisite : this)
		{
    		if (prerequisite instanceof UpdatePrerequisiteAnotherUpdate)
    		{
    			UpdatePrerequisiteAnotherUpdate anotherUpdate = (UpdatePrerequisiteAnotherUpdate)prerequisite;
    			if (anotherUpdate.isSubUpdate())
    			{
    	    		return true;
    			}
    		}
    	}
		return false;
	}
	
	public boolean isMainBundleFor (Update update)
	{
		for (UpdatePrerequisite prerequisite : this)
		{
    		if (prerequisite instanceof UpdatePrerequisiteAnotherUpdate)
    		{
    			UpdatePrerequisiteAnotherUpdate anotherUpdate = (UpdatePrerequisiteAnotherUpdate)prerequisite;
    			// Needs both the sub-update flag and a matching id on the same entry.
    			if (anotherUpdate.isSubUpdate() && anotherUpdate.getUpdateId().equals(update.getId()))
    			{
    	    		return true;
    			}
    		}
    	}
		return false;
	}
    
    public String toString ()
    {
    	StringBuffer result = new StringBuffer();
    	for (UpdatePrerequisite prerequisite : this)
    	{
    		result.append(prerequisite.toString()+"\n");
    	}
    	return result.toString();
    }
    
    public boolean requires (UpdateId updateId, boolean onlyAsSubUpdate)
    {
    	for (UpdatePrerequisite prerequisite : this)
    	{
    		if (prerequisite instanceof UpdatePrerequisiteAnotherUpdate)
    		{
    			UpdatePrerequisiteAnotherUpdate anotherUpdate = (UpdatePrerequisiteAnotherUpdate)prerequisite;
    			if (anotherUpdate.getUpdateId().equals(updateId))
    			{
	    			// With onlyAsSubUpdate, an id match without the sub-update flag is passed over
	    			// and the scan goes on, so a later entry for the same id can still return
	    			// true.
	    			if (onlyAsSubUpdate)
	    			{
	    				if (anotherUpdate.isSubUpdate())
	    				{
	    		    		return true;
	    				}
	    			}
	    			else
	    			{
	    	    		return true;
	    			}
    			}
    		}
    	}
    	return false;
    }
    
    public boolean isBundlingAllowed (UpdateId updateId) throws PssInternalException
    {    	
    	// go over dynamic prerequisites
		for (UpdatePrerequisite prerequisite : this)
		{
    		// Only dynamic entries can refuse: a matching one with bundling disallowed returns
    		// false. Bundle entries, other ids and an empty list all give true.
    		if (prerequisite instanceof UpdatePrerequisiteDynamic)
    		{
    			UpdatePrerequisiteDynamic dependency = (UpdatePrerequisiteDynamic)prerequisite;
    			if (dependency.getUpdateId().equals(updateId) && !dependency.isBundleAllowed())
    			{
    	    		return false;
    			}
    		}
    	}
    	return true;
    }

	public void renameAll (UpdateId oldUpdateId, UpdateId newUpdateId) throws PssInternalException
	{
    	for (UpdatePrerequisite requisite : this)
    	{
    		// Each entry decides for itself whether the rename applies, and mandatory entries
    		// ignore it.
    		requisite.renameAll(oldUpdateId, newUpdateId);
    	}
	}
}
