package com.sydalia.api.dataloader.utilities;

/**
 * Accumulates wall-clock time between start and end calls; not synchronized, so one instance
 * should be driven by one thread at a time.
 */
public class TimeDebugHolder
{
	private long totalService;
	private long startTime;
	private long executions;
	private long finishedExecutions;
	private String className;
	/**
	 * Starts true so a new holder reports as changed before any caller resets it.
	 */
	private boolean changed = true;

	public TimeDebugHolder(String className)
	{
		super();
		this.className = className;
		startTime = 0L;
		totalService = 0L;
		executions = 0L;
		finishedExecutions = 0L;
	}

	/**
	 * A second start before end overwrites the start time, so only the last interval is counted
	 * while executions still rises.
	 */
	public void setServiceStart()
	{
		startTime = System.currentTimeMillis();
		executions++;
		changed = true;
	}

	public void setServiceEnd()
	{
		totalService += System.currentTimeMillis() - startTime;
		finishedExecutions++;
		changed = true;
	}

	public long getServiceTime()
	{
		return totalService;
	}

	/**
	 * Example: 900 ms over 3 finished runs gives 300.0; no finished runs gives 0 instead of
	 * dividing by zero.
	 */
	public double getAverageServiceTime()
	{
		if (finishedExecutions == 0L)
		{
			return 0;
		}

		double sum = totalService;
		return sum / (double) (finishedExecutions);
	}

	public long getExecutions()
	{
		return executions;
	}

	public long getUnfinishedExecutions()
	{
		return executions - finishedExecutions;
	}
	
	public boolean isChanged()
	{
		return changed;
	}
	
	public void setChanged(boolean val)
	{
		changed = val;
	}
	
	public String toString()
	{
		return className + " average service time: " + getAverageServiceTime() + " executions: " + getExecutions() +
				" unfinished executions: " + getUnfinishedExecutions() + " overall service time: " + getServiceTime();
	}
	
	
}
