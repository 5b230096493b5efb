package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

/**
 * Told of each step of the multi threads queue: a bulk made, an item added, a task made,
 * running and finished, a bulk cleared; urgent tells the lane.
 */
public interface MTQListener
{
	public void bulkCreated(Bulk bulk, boolean urgent);

	public void itemAdded(Bulk bulk, Object item, boolean urgent);

	public void taskCreated(Bulk bulk, MTQTask task, boolean urgent);

	/**
	 * Unlike taskCreated, this call and taskFinished also give the thread that runs the task.
	 */
	public void taskExecuting(Bulk bulk, MTQTask task, Thread thread, boolean urgent);

	public void taskFinished(Bulk bulk, MTQTask task, Thread thread, boolean urgent);

	public void bulkCleared(Bulk bulk, boolean urgent);
}
