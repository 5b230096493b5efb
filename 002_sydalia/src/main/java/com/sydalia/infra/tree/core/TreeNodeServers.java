/*
 * Groups tree objects by the server that hosts each instance. Each object yields one grouping
 * value, its server name, and each child node made for a value is set to filter on that same
 * server name.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * A node which allows to divide children according to instance server
 */
public class TreeNodeServers extends TreeNode
{

	public TreeNodeServers(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{
		super(nodeId, nodeName, "182", isCluster, root, false);
	}

	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
	{
		// The cast means every object passed here must be an I3Instance.
		I3Instance treeInstance = (I3Instance) treeObject;

		LinkedList<String> servers = new LinkedList<>();
		servers.add(treeInstance.getInstanceServer().getName());
		return servers;
	}

	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue)
	{
		newNode.setInstanceServerName(filderValue);
	}

	@Override
	public String getIcon()
	{
		return "182";
	}
}
