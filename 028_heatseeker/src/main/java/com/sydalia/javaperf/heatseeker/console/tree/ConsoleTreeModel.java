/*
 * Swing TreeModel over the console's ConsoleTreeNode hierarchy. Structure queries cast the parent
 * to ConsoleTreeNode and read its getChildren list. Each fire method builds a TreeModelEvent whose
 * path runs from the root down to the given node, as produced by ConsoleTreeNode.getTreePath. It
 * then delivers that event to every registered TreeModelListener. The root is null until setRoot
 * is called.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ConsoleTreeModel implements TreeModel {
	private Console console;
	private ConsoleTreeNode root;
	
	/**
	 * Listeners are stored under the TreeModelListener type. getListeners returns a new array, so
	 * each dispatch loop walks a snapshot of the listeners.
	 */
	private EventListenerList listeners = new EventListenerList();

	public ConsoleTreeModel(Console console) {
		this.console = console;
	}
	
	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(TreeModelListener.class, listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(TreeModelListener.class, listener);
	}
	
	public Console getConsole() {
		return console;
	}
	
	public Object getRoot() {
		return root;
	}
	
	public void setRoot(ConsoleTreeNode root) {
		this.root = root;
	}

	/**
	 * Objects that are not console nodes are reported as leaves.
	 */
	public boolean isLeaf(Object object) {
		if (object instanceof ConsoleTreeNode) {
			return ((ConsoleTreeNode)object).isLeaf();
		} else {
			return true;
		}
	}
	
	public int getChildCount(Object parent) {
		// A node whose children list is null, like a plain ConsoleTreeNode, reports zero children.
		List childList = ((ConsoleTreeNode)parent).getChildren();
		return childList != null ? childList.size() : 0;
	}
	
	public Object getChild(Object parent, int index) {
		return ((ConsoleTreeNode)parent).getChildren().get(index);
	}
	
	public int getIndexOfChild(Object parent, Object child) {
		// Returns -1 when the child is not in the parent's list, following List.indexOf.
		return ((ConsoleTreeNode)parent).getChildren().indexOf(child);
	}
	
	/**
	 * Edits made through the tree view are ignored; no node value is changed here.
	 */
	public void valueForPathChanged(TreePath path, Object value) {
	}
	
	public void fireTreeNodesChanged(ConsoleTreeNode node) {
		// The event carries only the path, with no child indices or children, so the node at the
		// end of the path is the one named as affected.
		TreeModelEvent e = new TreeModelEvent(this, getTreePath(node));
		Iterator listenerIterator = Arrays.asList(listeners.getListeners(TreeModelListener.class)).iterator();
		while(listenerIterator.hasNext()) {
			((TreeModelListener)listenerIterator.next()).treeNodesChanged(e);
		}
	}

	public void fireTreeNodesInserted(ConsoleTreeNode node) {
		// As in the other fire methods, no child indices are given; the path ends at the node
		// passed in.
		TreeModelEvent e = new TreeModelEvent(this, getTreePath(node));
		Iterator listenerIterator = Arrays.asList(listeners.getListeners(TreeModelListener.class)).iterator();
		while(listenerIterator.hasNext()) {
			((TreeModelListener)listenerIterator.next()).treeNodesInserted(e);
		}
	}
	
	public void fireTreeNodesRemoved(ConsoleTreeNode node) {
		TreeModelEvent e = new TreeModelEvent(this, getTreePath(node));
		Iterator listenerIterator = Arrays.asList(listeners.getListeners(TreeModelListener.class)).iterator();
		while(listenerIterator.hasNext()) {
			((TreeModelListener)listenerIterator.next()).treeNodesRemoved(e);
		}
	}
	
	/**
	 * Tells listeners that the whole subtree under the node changed, so a JTree reloads it from
	 * this model.
	 */
	public void fireTreeStructureChanged(ConsoleTreeNode node) {
		TreeModelEvent e = new TreeModelEvent(this, getTreePath(node));
		Iterator listenerIterator = Arrays.asList(listeners.getListeners(TreeModelListener.class)).iterator();
		while(listenerIterator.hasNext()) {
			((TreeModelListener)listenerIterator.next()).treeStructureChanged(e);
		}
	}
	
	private TreePath getTreePath(ConsoleTreeNode consoleTreeModelNode) {
		return consoleTreeModelNode.getTreePath();
	}
}
