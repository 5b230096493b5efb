/*
 * Tree node that splits instances into two children, monitored and not monitored, labelled with
 * localized text in the root's language.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.LinkedList;

/**
 *              Implements Active part of the main infratree tree.
 */
public class TreeNodeActives extends TreeNode {
	
    private static final String ICON_ID = "185";
	
    
    public TreeNodeActives(String nodeId, String nodeName, boolean isCluster, TreeNodeRoot root) {
        super(nodeId, nodeName, ICON_ID, isCluster, root, false);
    } 

/**
 * Each object must be an I3Instance and yields exactly one value, so every instance lands in
 * exactly one of at most two children.
 */
public LinkedList<String> getTreeInstanceEntityValues(InterfaceTreeObject treeObject) throws PssInternalException {
		I3Instance treeInstance = (I3Instance)treeObject;
		LinkedList<String> actives = new LinkedList<String>();
		String activeText;
		if (treeInstance.isMonitored()) {			
			activeText = new UiMessageConstants(getRoot().getLanguage()).getConstant("ACTIVE_TEXT");
		} else {			
			activeText = new UiMessageConstants(getRoot().getLanguage()).getConstant("NOT_ACTIVE_TEXT");			
		}

		actives.add(activeText);
		return actives;
}
	
/**
 * Stores the label in the child's active filter, so a category node below it no longer offers an
 * Actives branch.
 */
public void setNewNodeFilter(TreeNode newNode, String filderValue) {
		newNode.setInstanceActiveName(filderValue);
		
	}

    
     public String getIcon() {
	return ICON_ID;
    }

}
