/*
 * Top node of the console tree, titled HeatSeeker Console. It has three fixed children: the server
 * list node, the End Slice node and the Begin Slice node. All three are created once in the
 * constructor, so reloading reinserts the same instances and every accessor returns them.
 */
package com.sydalia.javaperf.heatseeker.console.tree;

import com.sydalia.javaperf.heatseeker.console.ServerList;

public class ConsoleTreeRoot extends ParentConsoleTreeNode {
	private static final long serialVersionUID = 1L;
	private ServerListNode serverListNode;
	private SliceModelNode currentSliceNode;
	private SliceModelNode beginSliceNode;
	
	public ConsoleTreeRoot(ConsoleTreeModel model) {
		// A null parent marks this node as the root, where getTreePath stops.
		super(model, null);
		serverListNode = new ServerListNode(model, this);
		// The node labelled End Slice is the one that getCurrentSliceNode returns.
		currentSliceNode = new SliceModelNode(model, this, "End Slice");
		beginSliceNode = new SliceModelNode(model, this, "Begin Slice");
	}
	
	protected void loadChildren() {
		children.clear();
		children.add(serverListNode);
		children.add(currentSliceNode);
		children.add(beginSliceNode);
	}
	
	public ServerList getServerList() {
		return serverListNode.getServerList();
	}
	
	public ServerListNode getServerListNode() {
		return serverListNode;
	}

	public void setServerList(ServerList serverList) {
		// Delegates to the server list node, which holds the list.
		serverListNode.setServerList(serverList);
	}
	
	public SliceModelNode getCurrentSliceNode() {
		return currentSliceNode;
	}
	
	public SliceModelNode getBeginSliceNode() {
		return beginSliceNode;
	}
	
	public String toString() {
		return "HeatSeeker Console";
	}
}
