/*
 * Groups a named list of ClassModels, such as the Extends or Implements lists that ClassNode
 * builds, under one console tree node. Each model becomes a ClassNode child, and the children are
 * sorted by short class name.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.model.ClassModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ClassListNode extends ParentConsoleTreeNode {
	private static final long serialVersionUID = 1L;
	private String name;
	private List classModels;
	
	public ClassListNode(ConsoleTreeModel model, ConsoleTreeNode parent, String name, ClassModel classModel) {
		super(model, parent);
		this.name = name;
		// A fresh list is made here, and a null model leaves it empty rather than holding a null
		// entry.
		this.classModels = new ArrayList();
		if (classModel != null){
			this.classModels.add(classModel);
		}
	}
	
	public ClassListNode(ConsoleTreeModel model, ConsoleTreeNode parent, String name, List classModels) {
		super(model, parent);
		this.name = name;
		this.classModels = new ArrayList();
		// A null list leaves the node with no class entries; otherwise its models are copied into
		// this node's own list.
		if (classModels != null){
			this.classModels.addAll(classModels);
		}
	}
	
	protected void loadChildren() {
		// Clearing first lets repeated loads rebuild the children without duplicates.
		children.clear();
		ClassModel classModel;
		
		for (Iterator classModelIterator = classModels.iterator(); classModelIterator.hasNext(); ) {
			classModel =  (ClassModel)classModelIterator.next();
		 	ClassNode classNode = new ClassNode(model, this, classModel);
		 	children.add(classNode);
		}
		
		// Sorting uses ClassNode.compareTo, so classes are ordered by the text after the last dot.
		Collections.sort(children);
	}
	
	public String toString() {
		return name;
	}
}
