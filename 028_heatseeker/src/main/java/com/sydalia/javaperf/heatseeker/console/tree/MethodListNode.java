/*
 * Methods group under a ClassNode. Its children are one MethodNode per method model of that class,
 * sorted by method name and then by signature. findMethodNode scans these children for a model
 * equal to the one requested.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.Collections;
import java.util.Iterator;

public class MethodListNode extends ParentConsoleTreeNode {
	private static final long serialVersionUID = 1L;
	/**
	 * The ClassNode this list belongs to; it is also passed to every MethodNode this list creates.
	 */
	private ClassNode sampleClass;
	
	public MethodListNode(ConsoleTreeModel model, ConsoleTreeNode parent, ClassNode sampleClass) {
		super(model, parent);
		this.sampleClass = sampleClass;
	}
	
	public ClassNode getSampleClass() {
		return sampleClass;
	}
	
	public ClassModel getClassModel() {
		return sampleClass.getClassModel();
	}

	protected void loadChildren() {
		children.clear();
		
		ClassModel classModel = getClassModel();
		MethodModel methodModel;
		
		for (Iterator iterator = classModel.getMethodModels().iterator(); iterator.hasNext(); ) {
			methodModel = (MethodModel)iterator.next();
			children.add(new MethodNode(model, this, sampleClass, methodModel));
		}
		
		Collections.sort(children);
	}
	
	public MethodNode findMethodNode(MethodModel methodModel) {
		// A null model matches nothing, so null is returned before any scan.
		if (methodModel == null) return null;
		
		MethodNode methodNode;
		for (Iterator iterator = getChildren().iterator(); iterator.hasNext(); ) {
			// Each child is cast to MethodNode, as loadChildren adds only MethodNodes.
			methodNode = (MethodNode)iterator.next();
			// Linear scan by equals; the first matching child is returned.
			if (methodNode.getMethodModel().equals(methodModel)) return methodNode;
		}
		return null;
	}
	
	public String toString() {
		return "Methods";
	}
}
