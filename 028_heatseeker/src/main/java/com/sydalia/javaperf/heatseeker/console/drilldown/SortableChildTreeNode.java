package com.sydalia.javaperf.heatseeker.console.drilldown;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subclass of ObjectTreeNode that forces child nodes to be sorted by using Collections.sort.
 * Subclasses should override getChildren() and call sort(java.util.List).
 * 
 */
public abstract class SortableChildTreeNode extends ObjectTreeNode {

	/**
	 * Object-based tree node.
	 * 
	 * @param nodeValue 	the object which this node represents 
	 */
	public SortableChildTreeNode(Object nodeValue){
		super(nodeValue);
	}
	
	/**
	 * @return A Comparator that should be used to sort this node's children
	 */
	public Comparator getComparator(){
		return null;
	}
	
	/**
	 * Sort the provided list using the comparator returned from getComparator().
	 * If getComparator() returns null no sorting is done, return the list alone.
	 * If the comparator is not null return the list (reference) after sorting.
	 * 
	 * @param list 	the list to be sorted
	 * @return the list after sorting has been applied
	 */
	protected List sort(List list) {
		// A null comparator leaves the list in its given order.
		Comparator comparator = getComparator();
		if (comparator == null) {
			return list;
		}
		// Sorts in place and returns the same list reference, so callers see the caller's list
		// reordered.
		Collections.sort(list, comparator);
		return list;
	} // sort()
}
