/*
 * Console tree leaf for one method of a class, shown by its method name. When asked to update the
 * console, it first lets its ancestors update and then sets its method model as the console's
 * selected method.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.Console;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

public class MethodNode extends ConsoleTreeNode implements Comparable {
	private static final long serialVersionUID = 1L;
	private ClassNode sampleClass;
	private MethodModel methodModel;
	
	public MethodNode(ConsoleTreeModel model, ConsoleTreeNode parent, ClassNode sampleClass, MethodModel methodModel) {
		super(model, parent);
		this.sampleClass = sampleClass;
		this.methodModel = methodModel;
	}

	public int compareTo(Object that) {
		if (that instanceof MethodNode) {
			// Orders by method name first. Two overloads both named run tie on name and are then
			// ordered by their signature strings.
			int diff = methodModel.getMethodName().compareTo(((MethodNode)that).methodModel.getMethodName());
			if (diff != 0) return diff;
			return methodModel.getSignature().compareTo(((MethodNode)that).methodModel.getSignature());
		} else {
			// Any non-method node compares greater, so method nodes sort first.
			return -1;
		}
	}
	
	public ClassNode getSampleClass() {
		return sampleClass;
	}
	
	public MethodModel getMethodModel() {
		return methodModel;
	}

	protected void updateConsole(Console console) {
		// Ancestors update first, so setting the selected method is the last step.
		super.updateConsole(console);
		console.setSelectedMethodModel(methodModel);
	}
	
	public String toString() {
		return methodModel.getMethodName();
	}
}
