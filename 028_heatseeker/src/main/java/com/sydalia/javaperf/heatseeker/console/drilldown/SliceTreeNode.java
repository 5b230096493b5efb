/*
 * Wraps a SliceModel as a drill-down tree node. Its children are one node per method model of the
 * slice, sorted by the drill-down pane's method comparator. The children are built on the first
 * getChildren call and cached. The sort id fixed at construction chooses whether they are caller
 * or callee nodes.
 */
package com.sydalia.javaperf.heatseeker.console.drilldown;

import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.heatseeker.model.SliceModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class SliceTreeNode extends SortableChildTreeNode {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until the first getChildren call; after that it holds the built child nodes and is
	 * returned as is on every later call.
	 */
	private List sortedChildren = null;
	private int sortId;
	
	public SliceTreeNode(SliceModel slice, int sortId){
		super(slice);
		this.sortId = sortId;
	}
	
	public List getChildren() {
		if (sortedChildren == null){
			// sort hands back the same list it was given, after Collections.sort reorders it in
			// place with getComparator, so the list from getMethodModels is itself reordered.
			List methods = sort( ((SliceModel)getValue()).getMethodModels() );
			sortedChildren = new ArrayList();
			Iterator iter = methods.iterator();
			
			// sort id 16 shows callers, everything else shows callees
			if (sortId == 16){
				MethodCallerTreeNode methodCallerTreeNode;
				while (iter.hasNext()) {
					// Children are created with a null parent, so they hold no link back to this
					// slice node.
					methodCallerTreeNode = new MethodCallerTreeNode(null, (MethodModel) iter.next());
					sortedChildren.add(methodCallerTreeNode);
				}
			} else {
				MethodCalleeTreeNode methodNode;
				while (iter.hasNext()) {
					methodNode = new MethodCalleeTreeNode(null, (MethodModel) iter.next());
					sortedChildren.add(methodNode);
				}
			}
		}
		return sortedChildren;
	}
	
	public String toString(){
		SliceModel slice = (SliceModel)getValue();
		// Host and port joined by a colon: a slice from host alpha on port 9000 shows as
		// alpha:9000.
		return slice.getHostName() + ":" + slice.getPort();
	}
	
	public Comparator getComparator() {
		return MethodDrillDownPane.methodComparator;
	}
	
	public String getTooltipText(){
		return "Slice: " + toString();
	}
}
