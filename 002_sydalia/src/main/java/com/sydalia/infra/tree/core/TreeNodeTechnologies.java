package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

/**
 * Node that divides instances according to their technologies
 */
public class TreeNodeTechnologies extends TreeNode
{

	public TreeNodeTechnologies(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root)
	{
		super(nodeId, nodeName, "183", isCluster, root, false);
	}

	@Override
	public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException
	{
		LinkedList<String> technologies = new LinkedList<>();
		// Each object gives exactly one technology code, so it belongs to exactly one technology
		// child.
		technologies.add(treeObject.getTechnology().getCode());
		return technologies;
	}

	@Override
	public void setNewNodeFilter(TreeNode newNode, String filterValue) throws PssInternalException
	{
		// note: we have to do the tech_ in order to get the UiMessageConstants entry
        newNode.setNodeName(new UiMessageConstants(getRoot().getLanguage()).getConstant("tech_" + filterValue));
		// The child filters on the raw code, without the tech_ prefix used for its display name.
		newNode.setTechnologyCode(filterValue);
	}

	@Override
	public String getIcon()
	{
		return "183";
	}
}
