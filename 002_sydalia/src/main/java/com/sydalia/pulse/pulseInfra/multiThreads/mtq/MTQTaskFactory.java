package com.sydalia.pulse.pulseInfra.multiThreads.mtq;

/**
 * Gives the multi threads queue a new task for each bulk it hands to a worker.
 */
public interface MTQTaskFactory
{
	/**
	 * Declares no checked exception, so a factory cannot report a failure that way.
	 */
	public MTQTask getMTQTask();
}
