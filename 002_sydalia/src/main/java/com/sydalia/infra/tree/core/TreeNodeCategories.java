/*
 * Category node that, instead of grouping by values, offers one branch for each filter still open:
 * systems, servers, actives, technologies and environments. Each branch gets a copy of all this
 * node's objects and groups them by its own value when it is expanded in turn.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

/**
 *              This class cretes the main categories on top of the tree structure.
 */
public class TreeNodeCategories extends TreeNode {
	
    
    public TreeNodeCategories (String nodeId, String nodeName, String nodeIcon, boolean isCluster, TreeNodeRoot root, boolean isTopLevel) {
        super(nodeId, nodeName, nodeIcon, isCluster, root, isTopLevel);
    }
    
    /**
     * A branch is added only when its filter is null, so after drilling into Environments "prod"
     * the next category level has no Environments branch. Branch ids are the parent id plus "%%"
     * and a fixed tag such as "SERVERS".
     */
    public void expandChildren() throws PssInternalException {
        clearChildrenNodes();

		if (getInstanceProxyName() == null) {
			String nodeId = new StringBuffer().append(getNodeId()).append("%%").append("SYSTEMS").toString();
			String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstant("NODES_NODE");
			addCategoryNewNode(new TreeNodeSystems(nodeId, nodeName, isCluster(), getRoot()));
		}
		
		// Cluster trees get no Servers or Actives branches.
		if (!isCluster()) {
			if (getInstanceServerName() == null) {
				String nodeId = new StringBuffer().append(getNodeId()).append("%%").append("SERVERS").toString();
				String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstant("SERVERS_NODE");
				addCategoryNewNode(new TreeNodeServers(nodeId, nodeName, isCluster(), getRoot()));
			}
			
			if (getInstanceActiveName() == null) {
				String nodeId = new StringBuffer().append(getNodeId()).append("%%").append("ACTIVES").toString();
				String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstant("ACTIVES_NODE");
				addCategoryNewNode(new TreeNodeActives(nodeId, nodeName, isCluster(), getRoot()));
			}
		}
		if (getTechnologyCode() == null) {
			String nodeId = new StringBuffer().append(getNodeId()).append("%%").append("TECHNOLOGIES").toString();
			String nodeName = new UiMessageConstants(getRoot().getLanguage()).getConstant("TECHNOLOGIES_NODE");
			addCategoryNewNode(new TreeNodeTechnologies(nodeId, nodeName, isCluster(), getRoot()));
		}
		if (getEnvironmentName() == null) {
			addCategoryNewNode(new TreeNodeEnvironments(new StringBuffer().append(getNodeId()).append("%%").append("ENVIRONMENTS").toString(), new UiMessageConstants(getRoot().getLanguage()).getConstant("ENVIRONMENTS_NODE"), isCluster(), getRoot()));
		}

    }

     /**
      * createNewNode copies the filters and registers the node; then the whole object set is
      * copied into the child before it is attached.
      */
     protected void addCategoryNewNode(TreeNode newNodeInstance) {
        TreeNode newNode = createNewNode(newNodeInstance);
		newNode.getObjects().addAll(getObjects());
		connectNewNodeToCurrent(newNode);
    } 
    
     /**
      * Not used for grouping, since this class's expandChildren never calls it.
      */
     public LinkedList<String> getTreeInstanceEntityValues (InterfaceTreeObject treeObject) {
return null;
    }
   
    public void setNewNodeFilter(TreeNode newNode, String filderValue) {
}




}
