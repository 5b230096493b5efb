package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.console.tree.SliceModelNode;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.swing.treetable.AbstractTreeTableModel;
import com.sydalia.javaperf.swing.treetable.TreeTableColumn;
import com.sydalia.javaperf.swing.treetable.TreeTableModel;

/**
 * Tree-table model whose nodes are ObjectTreeNodes; column 0 shows a method's logging flag and
 * column 1 the node itself, drawn as the tree.
 */
public class MethodTreeTableModel extends AbstractTreeTableModel implements TreeTableModel{
	/**
	 * Shared by every instance; column index order here decides what getValueAt returns for 0 and
	 * 1.
	 */
	private static TreeTableColumn[] columns = { new TreeTableColumn( "Logging", Boolean.class, 60 ), new TreeTableColumn( "Method", TreeTableModel.class, 900) };
	
	public MethodTreeTableModel(SliceTreeNode root) {
		super(root,columns);
	}
	
	/**
	 * @return the number of children of the node.
	 */
	@Override
	public int getChildCount(Object node) {
		// Every node passed in must be an ObjectTreeNode, or the cast throws ClassCastException.
		ObjectTreeNode objectTreeNode = (ObjectTreeNode)node;
		return objectTreeNode.getChildren().size();
	}

	/**
	 * @return the child of the node at index i.
	 */
	@Override
	public Object getChild(Object node, int i) {
		
		ObjectTreeNode objectTreeNode = (ObjectTreeNode)node;
		return objectTreeNode.getChildren().get(i);
	}

	/**
	 * see if node is a leaf.
	 */
	@Override
	public boolean isLeaf(Object node) {
		ObjectTreeNode objectTreeNode = (ObjectTreeNode)node;
		return objectTreeNode.isLeaf();
	}

	/**
	 * @return the number of columns.
	 */
	@Override
	public int getColumnCount() {
		return columns.length;
	}// end getColumnCount()

	/**
	 * @return the name of the column given the columnNumber.
	 */
	@Override
	public String getColumnName(int column) {
		return columns[column].getColumnName();
	}// end getColumnName(int)

	/**
	 * @return the class type of the column, given the column number.
	 */
	@Override
	public Class getColumnClass(int column) {
		return columns[column].getColumnClass();
	}// end getColumnClass(int)

	@Override
	public Object getValueAt(Object node, int column) {
		// A SliceModelNode shows an empty logging cell and itself in the tree column; any other
		// column yields "Unknown".
		if (node instanceof SliceModelNode){
			switch(column){
				case 0:
					return "";
				case 1:
					return node;
				default:
					return "Unknown";
			}
		} else if (node instanceof MethodCalleeTreeNode){
			// The node's value must be a MethodModel, or the cast below throws.
			MethodCalleeTreeNode methodCalleeTreeNode = (MethodCalleeTreeNode)node;
			switch(column){
				case 0:
					// Autoboxed to Boolean to match the column class declared for "Logging".
					return ((MethodModel)methodCalleeTreeNode.getValue()).isLoggingEnabled();
				case 1:
					return methodCalleeTreeNode;
			}
		}
		// Reached for any other node type, or for a callee node with a column other than 0 or 1.
		return null;
	}

	@Override
	public Object[] getChildren(Object node) {
		ObjectTreeNode objectTreeNode = (ObjectTreeNode)node;
		// Returns a fresh array, so changes to it do not reach the node's child list.
		return objectTreeNode.getChildren().toArray();
	}
}
