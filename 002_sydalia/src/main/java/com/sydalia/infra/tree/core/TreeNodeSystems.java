/*
 * Groups tree objects by their proxy name. Each object yields that single value, and each child
 * node made for a value is set to filter on the same proxy name.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

/**
 * Node that divides instances according to their system (identity)
 */
public class TreeNodeSystems extends TreeNode
{

	public TreeNodeSystems(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{
		super(nodeId, nodeName, "181", isCluster, root, false);
	}

	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
	{
		LinkedList<String> systems = new LinkedList<>();
		systems.add(treeObject.getProxyName());
		return systems;
	}

	@Override
	public void setNewNodeFilter(TreeNode newNode, String filderValue)
	{
		// The value given here is the proxy name returned for the group's objects above.
		newNode.setInstanceProxyName(filderValue);
	}

	@Override
	public String getIcon()
	{
		return "181";
	}

}
