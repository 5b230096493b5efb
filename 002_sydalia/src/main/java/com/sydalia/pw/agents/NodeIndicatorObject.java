/*
 * Keeps one shared map, reached through a lazily created single instance, from a key of the form
 * indicatorId-nodeInstanceId-nodeTechnologyId to its Indicator. Adding the same indicator for the
 * same node again replaces the earlier entry.
 */
package com.sydalia.pw.agents;

import com.sydalia.pulse.pulsepoint.sampler.Indicator;
import com.sydalia.pulse.pulsepoint.sampler.JKMNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NodeIndicatorObject {

	private static NodeIndicatorObject nodeInd;
	private HashMap<String, Indicator> nodeIndList;
	
	private NodeIndicatorObject() {
		nodeIndList = new HashMap<String, Indicator>();
	}
	
	public static NodeIndicatorObject getInstance() {
		if( nodeInd == null )
			nodeInd = new NodeIndicatorObject();
		return nodeInd;
	}
	
	public void setNodeIndicatorList( JKMNode node, ArrayList<Indicator> list )
	{
		// A null node or list adds nothing.
		if( node != null && list != null )
		{
			Indicator ind = null;
			for( Iterator<Indicator> i = list.iterator(); i.hasNext(); )
			{
				ind = i.next();
				nodeIndList.put( ind.indicatorId+"-"+node.nodeInstanceId+
						"-"+node.nodeTechnologyId, ind );
			}
		}
	}
	
	/**
	 * Returns the live map, so callers see every later addition.
	 */
	public HashMap<String, Indicator> getNodeIndicatorList()
	{
		return nodeIndList;
	}
}
