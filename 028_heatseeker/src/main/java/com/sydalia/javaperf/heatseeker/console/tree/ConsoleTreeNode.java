/*
 * Base for console tree nodes. Each node holds its model, its parent, and the console read from
 * the model at construction. update walks down through the children recursively. updateConsole
 * walks up the parent chain, so each ancestor's updateConsole(Console) runs before the node's own.
 * getTreePath builds the path from the root down to the node.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.tree.TreePath;

public abstract class ConsoleTreeNode implements Serializable {
	protected ConsoleTreeModel model;
	protected ConsoleTreeNode parent;
	protected Console console;
	
	protected ConsoleTreeNode(ConsoleTreeModel model, ConsoleTreeNode parent) {
		this.model = model;
		this.parent = parent;
		// The model must be non-null, because the console is read from it here.
		this.console = model.getConsole();
	}
	
	public ConsoleTreeModel getConsoleTreeModel() {
		return model;
	}
	
	public ConsoleTreeNode getParent() {
		return parent;
	}
	
	public boolean isLeaf() {
		return true;
	}

	public List getChildren() {
		return null;
	}
	
	public void update() {
		List children = getChildren();
		// A null children list ends the walk. Children that are not ConsoleTreeNodes are skipped.
		if (children == null) return;
		Object child;
		for (Iterator childIterator = children.iterator(); childIterator.hasNext(); ) {
			child = childIterator.next();
			if (child instanceof ConsoleTreeNode) {
				((ConsoleTreeNode)child).update();
			}
		}
	}
	
	public void updateConsole() {
		// Without a console nothing runs, including the walk up the parent chain.
		if (console != null) {
			updateConsole(console);
		}
	}
	
	protected void updateConsole(Console console) {
		if (parent != null) {
			parent.updateConsole();
		}
	}
	
	public Action[] getActions() {
		return null;
	}
	
	public TreePath getTreePath() {
		return new TreePath(getTreePath(new ArrayList()).toArray());
	}
	
	public List getTreePath(List path) {
		// Recursion reaches the root first, so the list fills from the root down: for a method
		// node it holds the root, then the ClassNode, then the methods list, and so on down to
		// this node.
		if (parent != null) {
			parent.getTreePath(path);
		}
		path.add(this);
		return path;
	}
}
