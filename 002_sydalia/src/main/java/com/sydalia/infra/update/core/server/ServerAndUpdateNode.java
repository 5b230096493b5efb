/*
 * Node of a dependency graph whose vertices are (server, update) pairs, identified by a key made
 * of the server key and the update id. expand asks the update for the prerequisite nodes of this
 * pair, seeds their status from an earlier selection result, records them as requirements and
 * queues any not seen before. propagateBlocked later walks the finished graph and copies the first
 * blocked status it finds onto this node. Because equals and hashCode use only the key, list
 * contains checks treat two nodes for the same server and update as one.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisite;
import com.sydalia.shared.util.exception.PssInternalException;

public class ServerAndUpdateNode extends ServerUpdatePair
{
    private UpdatePrerequisite m_requireMethod;
	private ServerAndUpdateNodes m_requirements;
	private UpdateCheckedMode m_mode;
	private String m_key;

	public ServerAndUpdateNode(DbServer dbServer, ServerStatus status, Update update, UpdateCheckedMode mode, UpdatePrerequisite requireMethod, long updateTime) throws PssInternalException
	{
		super(dbServer, status, update, updateTime);

		m_requireMethod = requireMethod;
		m_requirements = new ServerAndUpdateNodes();

		m_mode = mode;
		m_key = getServer().getKey() + " " + getUpdate().getId();
	}

	public void expand(AppliedUpdates appliedUpdates, ServerAndUpdateNodes toExpand, ServerAndUpdateNodes expanded, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException 
	{
	    // A blocked node gets no requirements, so nothing behind it is expanded or later reached
	    // through it.
	    if (getStatus().isBlocked())
	        return;
	    
		UpdateLogger.finer("expanding node " + this);
		for (ServerAndUpdateNode prerequisite : getUpdate().getPrerequisitesAndUpdateToCumulative(appliedUpdates, getServer(), m_mode))
		{
		    updateStatusByPreviousResult(prerequisite, nonSelectedExplicit, nonSelectedImplicit);
		    
			m_requirements.add(prerequisite);
			
			if (expanded.contains(prerequisite) == false && toExpand.contains(prerequisite) == false)
				toExpand.add(prerequisite);
		}
	}

    private void updateStatusByPreviousResult(ServerAndUpdateNode prerequisite, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException
    {
        // The explicit list is consulted first; the implicit list only applies when no pair in the
        // explicit list matches.
        if (updateStatusByPreviousResult(prerequisite, nonSelectedExplicit))
            return;
        updateStatusByPreviousResult(prerequisite, nonSelectedImplicit);
    }

    private boolean updateStatusByPreviousResult(ServerAndUpdateNode prerequisite, ServerUpdatePairList previousResult) throws PssInternalException
    {
        for (ServerUpdatePair townServerPrerequisite : previousResult)
        {
            if (townServerPrerequisite.getServer().equals(prerequisite.getServer()) && townServerPrerequisite.getUpdate().equals(prerequisite.getUpdate()))
            {
                ServerStatus status = townServerPrerequisite.getStatus();
                // updateServer leaves the prerequisite untouched if it is already blocked, so a
                // previous result cannot undo a blocked state.
                status.updateServer(prerequisite);
                return true;
            }
        }        
        return false;
    }

    public void propagateBlocked() throws PssInternalException
    {
		ServerAndUpdateNodes visited = new ServerAndUpdateNodes();
		ServerAndUpdateNodes toVisit = new ServerAndUpdateNodes();
		toVisit.add(this);
		// Breadth-first search over requirements with a visited list, so shared prerequisites and
		// cycles are each handled once; the start node itself is checked first.
		while (toVisit.isEmpty() == false)
		{
			ServerAndUpdateNode node = toVisit.removeFirst();
			if (visited.contains(node))
				continue;

			visited.add(node);
			if (node.getStatus().isBlocked())
			{
				// setStatus also copies checked and disabled, so this node becomes blocked too;
				// the search stops at the first hit.
				this.setStatus(node.getStatus());
				return;
			}
			for (ServerAndUpdateNode child : node.getRequirements())
            {
                if (toVisit.contains(child) == false)
                    toVisit.add(child);
            }
		}
    }

	public String getKey()
	{
		return m_key;
	}
	
    public boolean equals(Object object)
	{
		return equals((ServerAndUpdateNode)object);
	}
	
    public boolean equals(ServerAndUpdateNode other)
	{
		return getKey().equals(other.getKey());
	}
	
	public int hashCode()
	{
		return getKey().hashCode();
	}

	public String toString()
    {
	    return toString("");
    }

    public String toString (String prefix)
    {
        // Children are printed one per line, two spaces deeper; a node without requirements prints
        // "leaf".
        String children = m_requirements.toString(prefix + "  ");
    	if (children.length() == 0)
    		children = "leaf";
    	else
    		children = "\n" + children;
        return prefix + super.toString() + " mode (" + m_mode + ") method(" + m_requireMethod + ") :" + children;
    }

    public ServerAndUpdateNodes getRequirements()
    { 
        return m_requirements; 
    }

    public UpdateCheckedMode getMode()
    {
        return m_mode;
    }
}
