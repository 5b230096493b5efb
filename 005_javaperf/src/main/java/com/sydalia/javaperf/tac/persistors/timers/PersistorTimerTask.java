package com.sydalia.javaperf.tac.persistors.timers;

import com.sydalia.javaperf.tac.persistors.PersistorConfig;
import com.sydalia.javaperf.tac.util.TimerTask;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.Date;

/**
 * This abstract class serves as a parent to all the persistor based timer tasks.
 *
 */
public abstract class PersistorTimerTask extends TimerTask
{
	
	/**time between wakeups*/
	protected long interval = 0L;
			
	/**
	 * Constructor, reads the interval from {@link PersistorConfig}
	 *
	 */
	protected PersistorTimerTask()
	{
		// Subclasses may overwrite this after construction, as DebugLoggingTimerTask does.
		interval = PersistorConfig.getInstance().getTacInterval();
	}
		
	/**
	 * Returns the default initial sleep time for this thread.  It
	 * will be called from each of the subclasses.
	 */
	public long getInitialSleepTime()
	{
		return getInitialSleepTimeWithOffset(0);
	}
	
	/**
	 * Returns the time between wakeups of this thread.
	 */
	public long getWakeupInterval()
	{
		// Used as a divisor in the rounding above, so it must be nonzero.
		return interval;
	}
	
	/**
	 * This method is called to determine the initial sleep time required 
	 * by certain persisters to occur at a given specific offset.
	 * @param anOffset the offset to add to the initial sleep time.
	 * @return long the initial sleep time.
	 */
	protected long getInitialSleepTimeWithOffset(long anOffset)
	{
		long now = I3CommonTime.getTime();	
		// We set the initial sleep to be equal to the time untill the next event 
		// starts plus any offset. To do this, first, scale the value by the interval
		long nextExecuteTime =  (now/getWakeupInterval());
		// Then multiply to get the start instant scaled by inteval
		nextExecuteTime = nextExecuteTime * getWakeupInterval();
		//But this start instant is early in the inteval, so add that back into the
		// result too,
		nextExecuteTime = nextExecuteTime + getWakeupInterval();
		// finally add in any offset requested.
		nextExecuteTime = nextExecuteTime + anOffset;
		// subtract from the now time to get the amount of sleep time to execute next.
		long delayTillNextExecuteTime = nextExecuteTime - now;
		
		// If this is less than zero, which a negative offset can cause, add the interval to get off dead center.
		if(delayTillNextExecuteTime < 0)
		{
			// With an offset of -45000 and now at 1790000, the target is 1755000 and the delay is
			// -35000. Adding one interval gives 865000, so the task waits for the following
			// boundary.
			delayTillNextExecuteTime = nextExecuteTime + getWakeupInterval() - now;
		}
		return delayTillNextExecuteTime;
	}
		
	/**
	 * Returns debugging info about the current time and the translated time 
	 * according to the I3 server.  Useful when debugging time zone problems. 
	 * @return String the system time and the I3 common time
	 */
	protected static String getTimeInfo()
	{
		// Shows the local system clock next to I3CommonTime, because scheduling is computed from
		// the latter.
		return new StringBuffer()
            .append(" ")
            .append(new Date().toString())
            .append("(system)")
            .append(" / ")
            .append((new Date(I3CommonTime.getTime()).toString()))
            .append("(I3 Common time)")
            .toString();
	}


	
}
