/*
 * Tree node that groups objects by the names of their environment links, with one child per
 * environment.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *              TreeNodeEnvironments implements the Environments section of the main tree strucuture.
 */
public class TreeNodeEnvironments extends TreeNode {
	
    private static final String ICON_ID = "184";
	
    
    public TreeNodeEnvironments(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root) {
        super(nodeId, nodeName, ICON_ID, isCluster, root, false);
    }

 
     /**
      * Each link adds one name, so an object linked to two environments appears under both
      * children, and one with no links appears under none.
      */
     public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException {
		LinkedList<String> environments = new LinkedList<String>();
                for (Iterator iterator =  treeObject.getEnvironmentLinks().iterator(); iterator.hasNext();){
                    EnvironmentLink link = (EnvironmentLink) iterator.next();
                    environments.add(link.getEnvironmentName());
                }
		return environments;
	}
	
    /**
     * Records the environment in the child's filter, which removes the Environments branch below
     * it.
     */
    public void setNewNodeFilter(TreeNode newNode, String filderValue) {
		newNode.setEnvironmentName(filderValue);
	}
    
     public String getIcon() {
	return ICON_ID;
    }


     
       
}
