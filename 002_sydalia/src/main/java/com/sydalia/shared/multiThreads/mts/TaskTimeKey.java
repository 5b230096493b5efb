package com.sydalia.shared.multiThreads.mts;

/**
 * Warning: this Key Task is meant to be used inside of a specific data structure, 
 * so the equals and hashcode methods are not adapted for use in contexts other than 
 * the one for which it was developed
 */
public class TaskTimeKey 
implements Comparable<Object>
{

	private static long		counter = 0;

	/**
	 * serial number, for unique identification
	 */
	private long 	  	serial 			= 0;

	/**
	 * schedule time
	 */
	private long    	scheduleTime 	= 0;

	/**
	 * paused flag
	 */
	private boolean		isPaused		= false;

	/**
	 * Default constructor
	 */
	public TaskTimeKey ()
	{
	}

	void update(long scheduleTimeParam)
	{
		// Each update takes a new serial, so keys with equal times sort in update order. The
		// counter is unsynchronized, so updates are expected only on the scheduling thread.
		this.serial      	= TaskTimeKey.counter++;
		this.scheduleTime   = scheduleTimeParam;
	}

	public long getScheduleTime()
	{
		if (isPaused)
			return Long.MAX_VALUE;
		return this.scheduleTime;
	}

	long getSerial()
	{
		return this.serial;
	}

	boolean getPausedState()
	{
		return this.isPaused;    
	}   

	boolean isScheduleTimePassed(long currentTime)
	{
		return (getScheduleTime() <= currentTime);
	}

	void setPausedState(boolean pause)
	{
		isPaused = pause;
	}

	/**
	 * @return hash code of key
	 */
	public int hashCode() {
		// This hash is derived from a mutable serial, so a key must not change while it is inside
		// a hash-based collection.
		return (int)getSerial();
	}

	/**
	 * @param     other   other key to compare to
	 * @return true if equal
	 */
	public boolean equals(Object other){
		boolean rc = false;
		if (other == this){
			rc = true;
		}
		return rc;
	}


	/**
	 * Compare function, according to the Comparable contract
	 * 
	 * @param     other   Other task key
	 * @return                 returns > 0, if the key is 'larger' than other, 0 if equal and < 0 otherwise
	 */
	public int compareTo(Object other) {

		if (isPaused){

			// All paused keys compare equal to one another and greater than any unpaused key, so
			// paused tasks sort last.
			if (((TaskTimeKey)other).isPaused)
				return 0; 
			return 1;
		}
		int retValue;
		long otherScheduleTime = ((TaskTimeKey)other).getScheduleTime();
		// When times are equal, the serial breaks the tie, so distinct keys only compare as 0 when
		// they share a serial.
		if (scheduleTime == otherScheduleTime)
		{
			long otherSerial = ((TaskTimeKey)other).getSerial();
			if (serial  > otherSerial)
				retValue= 1;
			else if (serial  < otherSerial)
				retValue= -1;
			else
				retValue= 0;
		}
		else
		{
			if (scheduleTime > otherScheduleTime)
				retValue= 1;
			else
				retValue= -1;
		}
		return retValue;  
	}
}
