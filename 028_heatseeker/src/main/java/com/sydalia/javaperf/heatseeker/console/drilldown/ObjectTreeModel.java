package com.sydalia.javaperf.heatseeker.console.drilldown;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Combined with ObjectTreeNode, forms a tree of Objects.
*/
public class ObjectTreeModel implements TreeModel {

    /* List of the TreeModelListeners */
    private ArrayList listeners = new ArrayList();

    /* the root node for the data in the form of a tree */
    private ObjectTreeNode root;

    /*
      Makes a new object tree, using the given node as
      the root of the tree.
    */
    public ObjectTreeModel(ObjectTreeNode root) {
        this.root = root;
    }

    public void addTreeModelListener(TreeModelListener listener) {
        listeners.add(listener);
    }

    public void removeTreeModelListener(TreeModelListener listener) {
        listeners.remove(listener);
    }

    public Object getRoot() {
        return root;
    }

    /**
     * Anything that is not an ObjectTreeNode counts as a leaf, so the tree never asks for its
     * children.
     */
    public boolean isLeaf(Object object) {
        if (object instanceof ObjectTreeNode) {
            ObjectTreeNode treeNode = (ObjectTreeNode) object;
            return treeNode.isLeaf();
        }
        System.out.println("isLeaf(" + object + ") = " + true);
        return true;
    }

    /**
     * Returns -1 when the parent is not an ObjectTreeNode or the child is not in its list, as
     * TreeModel expects.
     */
    public int getIndexOfChild(Object parent, Object child) {
        if (parent instanceof ObjectTreeNode) {
            return ((ObjectTreeNode) parent).getChildren().indexOf(child);
        } else {
            return -1;
        }
    }

    /**
     * Edits from the view are ignored; nodes are never changed through this model.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
    }
    
    /**
     * Tells listeners that the node at the expanded path changed, so it is redrawn.
     */
    public void refresh(TreeExpansionEvent treeExpansionEvent){
    	// Null child indices and children mark the event as covering the path's node rather
    	// than specific children.
    	int[] ci = null;
    	fireTreeNodesChanged(treeExpansionEvent.getSource(), treeExpansionEvent.getPath().getPath(), ci, null);
    }
    
    protected void fireTreeNodesChanged(Object source, Object[] path, int[] ci, Object[] cc){
    	// Listeners are called in the order they were added; adding or removing one during the
    	// loop throws ConcurrentModificationException.
    	Iterator iter = listeners.iterator();
    	TreeModelEvent event = new TreeModelEvent(source, path, ci, cc);
    	while (iter.hasNext()) {
    		TreeModelListener listener = (TreeModelListener) iter.next();
    		listener.treeNodesChanged(event);
        }
    }
    
    /**
     * Non-ObjectTreeNode parents report zero children after an error message; a null parent throws
     * NullPointerException when its class is read.
     */
    public int getChildCount(Object parent) {
        int count = 0;
        if (parent instanceof ObjectTreeNode) {
            return ((ObjectTreeNode) parent).getChildren().size();
        } else {
            System.err.println("Unexpected node type:" + parent.getClass().getName());
        }
        return count;
    }

	public Object getChild(Object node, int index) {
		if (node instanceof ObjectTreeNode) {
			return ((ObjectTreeNode) node).getChildren().get(index);
		}
		// Non-ObjectTreeNode parents have no children, so null is returned instead of throwing.
		return null;
	}// end getChild(Object,int)
}
