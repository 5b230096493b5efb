/*
 * List of root (server, update) nodes that resolve turns into a per-server result in three ordered
 * phases. expand builds the whole prerequisite graph, propagateBlocked marks each root blocked if
 * anything it depends on is, and getServers collects every reachable node by server.
 * propagateBlocked reads the requirements that expand fills, so the phases cannot be reordered.
 */
package com.sydalia.infra.update.core.server;

import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class ServerAndUpdateNodes extends LinkedList<ServerAndUpdateNode>
{
	public ServersWithUpdates resolve(AppliedUpdates appliedUpdates, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException
	{
		expand(appliedUpdates, nonSelectedExplicit, nonSelectedImplicit);
		propagateBlocked();
		return getServers();
	}

	private void propagateBlocked() throws PssInternalException
	{
		for (ServerAndUpdateNode node : this)
		    node.propagateBlocked();
	}

	private void expand(AppliedUpdates appliedUpdates, ServerUpdatePairList nonSelectedExplicit, ServerUpdatePairList nonSelectedImplicit) throws PssInternalException
	{
		ServerAndUpdateNodes expanded = new ServerAndUpdateNodes();
		ServerAndUpdateNodes toExpand = new ServerAndUpdateNodes();
		toExpand.addAll(this);

		while (toExpand.isEmpty() == false)
		{
		    // The node stays at the head of toExpand while it expands, so its own contains check
		    // sees it queued and does not add it again; only then is it moved to expanded.
		    ServerAndUpdateNode node = toExpand.getFirst();
			node.expand(appliedUpdates, toExpand, expanded, nonSelectedExplicit, nonSelectedImplicit);
			toExpand.removeFirst();
			expanded.add(node);
		}
	}

	private ServersWithUpdates getServers() throws PssInternalException
	{
		ServersWithUpdates servers = new ServersWithUpdates();
		ServerAndUpdateNodes visited = new ServerAndUpdateNodes();
		ServerAndUpdateNodes toVisit = new ServerAndUpdateNodes();

		toVisit.addAll(this);
		while (toVisit.isEmpty() == false)
		{
			ServerAndUpdateNode node = toVisit.removeFirst();
			if (visited.contains(node))
				continue;

			visited.add(node);
			
			ServerWithUpdates server = new ServerWithUpdates(node.getUpdate(), node.getServer(), node.getStatus());
			servers.add(server);
			// The entry the collection holds for this server is fetched back, so updates attach to
			// whichever entry is kept for that server.
			server = servers.get(node.getServer());
			// Only explicitly selected updates are listed; implicit prerequisites still add their
			// server but not their update.
			if (node.getMode().equals(UpdateCheckedMode.EXPLICIT))
			    server.getUpdates().add(node.getUpdate());

			for (ServerAndUpdateNode child : node.getRequirements())
				toVisit.add(child);
		}
		return servers;
	}

	public String toString()
    {
        return toString("");
    }

	public String toString(String prefix)
    {
        StringBuffer text = new StringBuffer();
        boolean start = true;
        for (ServerAndUpdateNode node : this)
        {
            if (start)
                start = false;
            else
                text.append("\n");
            text.append(node.toString(prefix));
        }
        return text.toString();
    }
}
