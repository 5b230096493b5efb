package com.sydalia.api.sharedutil.utilities;

/**
 * General helpers of the API tools.
 */
public class Utils
{
	/**
	 * Sleeps the whole time, going back to sleep until it has passed when the thread is
	 * interrupted.
	 * 
	 * @param time the time to sleep, in milliseconds
	 * @param showWaitMessage whether to print how long the sleep is
	 */
	public static void sleepWithoutInterruption(long time, boolean showWaitMessage)
	{
		if (showWaitMessage)
		{
			System.out.println("sleeping for " + time + " ms");
		}
		long end = System.currentTimeMillis() + time;
		// left is worked out from a fixed end time, so interruptions never make the total longer.
		// A zero or negative time returns at once.
		for (long left = time; left > 0; left = end - System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(left);
			}
			catch (InterruptedException e)
			{
				// sleep on until the time has passed
			}
		}
	}
}
