package com.sydalia.javaperf.lib.aggregator;

import java.util.Iterator;

/**
 * The tree of the performance data associated with the java virtual machine.
 * This tree consists of  PerformanceTreeNode cildren, and contains a tree of events
 * It also holds the container of all SQL statements.
 */
public class PerformanceTree extends PerformanceTreeNode {

	public static String PERFORMANCE_TREE_ROOT_TYPE = "Root";
	private static final long serialVersionUID = -1077388230035335448L;

	/**
	 * Static, so the SQL container is shared by all trees in the JVM, not owned per tree.
	 */
	static SQLStatements allSqls = new SQLStatements();

	/**
	 * Constructor. creates an empty tree.
	 */
	public PerformanceTree() {
		// The root node uses the "Root" type for every name field and zero for every numeric
		// field.
		super(new Event(PERFORMANCE_TREE_ROOT_TYPE, PERFORMANCE_TREE_ROOT_TYPE,
				PERFORMANCE_TREE_ROOT_TYPE, 0, PERFORMANCE_TREE_ROOT_TYPE, "", "", null, 0L, 0.0d, 0,
				-1), new GenericInvocationName(PERFORMANCE_TREE_ROOT_TYPE,
				PERFORMANCE_TREE_ROOT_TYPE, null), 0, null);
		// Set after the superclass constructor has run.
		setConnectivityType(1);
	}

	/**
	 * Appendes the contents of the children to stringbuffer.
	 * @param retVal: the string buffer to append to.
	 *
	 */
	public void appendString(StringBuffer retVal) {
		PerformanceTreeNode child = null;
		for (Iterator it = children.values().iterator(); it.hasNext();) {
			child = (PerformanceTreeNode)it.next();
			child.appendIndentedString(retVal, 2);
		}
	}

	/**
	 * Removes not top hierarchy SQL statements from the tree.
	 * @param topSqLNumber - number of SQL to leave
	 */
	public void removeNotTopNSqls(final int topSqLNumber) {
		//if topSqLNumber negative, save all sqls
		if (topSqLNumber < 0) {
			return;
		}
		PerformanceTreeNode child = null;
		//go over children and continue trimming in recursion
		for (Iterator it = children.values().iterator(); it.hasNext();) {
			child = (PerformanceTreeNode)it.next();
			child.removeNotTopNSqls(topSqLNumber);
		}
	}

	/**
	 * @return the SQLs associated with the tree
	 */
	public static SQLStatements getSQLs() {
		return allSqls;
	}

	/**
	 * Overriding toString method
	 * @see Object#toString()
	 */
	public String toString() {
		StringBuffer resultSbf = new StringBuffer("");
		appendString(resultSbf);
		return resultSbf.toString();
	}

	/**
	 * Adds the statistics of the addend; CPU durations are added only if the stack's CPU is not bad.
	 * @param stack
	 * @param addend
	 */
	public synchronized void addStatistics(final IThreadStack stack, PerformanceTreeNode addend) {
		invocations += addend.invocations;
		sla.add(addend.getSla());

		duration += addend.duration;
		minDuration = Math.min(minDuration, addend.minDuration);
		maxDuration = Math.max(maxDuration, addend.maxDuration);

		if ((stack == null) || !stack.isBadCPU()) {
			CPUDuration += addend.CPUDuration;
			maxCPUDuration = Math.max(maxCPUDuration, addend.maxCPUDuration);
		}
	}

	/**
	 * Sets the statistics to a single invocation of unit duration.
	 */
	public synchronized void addStatistics() {
		invocations = 1;
		duration = 1;
		minDuration = 1;
		maxDuration = 1;
	}


	/**
	 *
	 * @param minDuration
	 */
	void setMinDuration(final long minDuration) {
		this.minDuration = minDuration;
	}

	/**
	 *
	 * @param maxDuration
	 */
	void setMaxDuration(final long maxDuration) {
		this.maxDuration = maxDuration;
	}
}
