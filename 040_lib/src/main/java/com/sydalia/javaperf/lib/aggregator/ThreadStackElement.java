package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.lib.smartlink.SmartlinkNode;

/**
 * One frame on a thread's invocation stack: the entry event plus the tree node that timings
 * accumulate into. Instances are pooled and reused.
 */
public class ThreadStackElement {

	/**
	 * Holds data representing the Push event that was captured at method entry
	 */
    public Event pushEvent = new Event();

    /**
     * holds reference to the tree node that is related to this element. Note
	 * that since the initialization of the object is done at processPush, the
     * node is not part of the constructor
     */
    public PerformanceTreeNode treeNode;
	/**
	 * Cleared on pop along with treeNode, so pooled elements carry no smartlink state.
	 */
	public SmartlinkNode smartlinkNode;

	/**
	 * For debugging purposes - returns a string representation of this
	 * ThreadStackElement
	 */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName()).append(" ");
		if (treeNode != null && treeNode.isExitPoint()) {
			sb.append("EXIT POINT");
		}
		sb.append("\n");
		if (pushEvent != null) {
			sb.append("*** with pushEvent ***\n");
			sb.append(pushEvent.toString()).append("\n");
		}
		if (treeNode != null) {
			sb.append("*** with treeNode***\n");
			if (treeNode.isExitPoint()) {
				sb.append("EXIT POINT!\n");
			}
			sb.append(treeNode.toString()).append("\n ");
		}
		if (smartlinkNode != null) {
			sb.append("*** with smartlinkNode***\n");
			sb.append(smartlinkNode.toString()).append("\n");
		}

		return sb.toString();
	}
}
