/*
 * Console tree node for one ClassModel, shown by its short class name. Its children are four
 * ClassListNode groups (Extends, Implements, Extended By, Implemented By) followed by a methods
 * node. That methods node is created once in the constructor, so every reload and every
 * findMethodNode call reuse the same MethodListNode.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.ArrayList;

public class ClassNode extends ParentConsoleTreeNode implements Comparable {
	private static final long serialVersionUID = 1L;
	private ClassModel classModel;
	private String name;
	private MethodListNode methodListNode;
	
	public ClassNode(ConsoleTreeModel model, ConsoleTreeNode parent, ClassModel classModel) {
		super(model, parent);
		this.classModel = classModel;
		this.name = getClassName();
		// Keeps the text after the last dot: a.b.Foo becomes Foo. A name with no dot stays whole,
		// because lastIndexOf returns -1 and substring then starts at 0.
		name = name.substring(name.lastIndexOf(".") + 1);
		methodListNode = new MethodListNode(model, this, this);
	}
	
	public boolean matches(ClassModel classModel){
		// Identity is checked first; otherwise the match falls back to the model's equals.
		return this.classModel == classModel || this.classModel.equals(classModel);
	}
	
	public int compareTo(Object that) {
		// Classes order by short name, so two classes named Foo in different packages compare
		// equal. A class sorts after any PackageNode and before any other node type.
		if (that instanceof ClassNode) return name.compareTo(((ClassNode)that).name);
		if (that instanceof PackageNode) return 1;
		return -1;
	}
	
	public ClassModel getClassModel() {
		return classModel;
	}
	
	public String getClassName() {
		return classModel.getClassName();
	}
	
	protected void loadChildren() {
		children.clear();
		children.add(new ClassListNode(model, this, "Extends", classModel.getExtendsClassModel()));
		children.add(new ClassListNode(model, this, "Implements", classModel.getImplementsClassModels()));
		// The extending and implementing collections are wrapped in new ArrayLists before being
		// handed to the List constructor.
		children.add(new ClassListNode(model, this, "Extended By", new ArrayList(classModel.getExtendingClassModels())));
		children.add(new ClassListNode(model, this, "Implemented By", new ArrayList(classModel.getImplementingClassModels())));
		
		children.add(methodListNode);
	}
	
	public MethodNode findMethodNode(MethodModel methodModel) {
		// Rejects a method whose full class name differs from this class before the method list is
		// searched.
		if (!methodModel.getClassName().equals(getClassName())) return null;
		return methodListNode.findMethodNode(methodModel);
	}
	
	public String toString() {
		return name;
	}
	
	public Object getValue(int id) {
		return classModel.getValue(id);
	}
}
