package com.sydalia.javaperf.tac.persistors.timers;

import com.sydalia.javaperf.tac.interfaces.ITACPersistor;
import com.sydalia.javaperf.tac.persistors.PersistorManager;
import com.sydalia.javaperf.tac.persistors.TACGateway;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.Date;

/**
 * This timer task is run in order to create persistors.  Once a persistor is
 * created it starts receiving T.A.C. events to persist.
 *  
 */
public class PersistorCreateTimerTask extends PersistorTimerTask
{
						
	private TACGateway gateway = null;
	private Trace trace = Trace.getInstance(PersistorCreateTimerTask.class);
	// start out assuming we're one minute early to allow for some lag
	private long numberMillisEarly = -60000L;
	private long rollForwardTime = 120000L; // offset used when determining the start of the next file
	
	/**
	 * Constructor for {@link PersistorCreateTimerTask}
	 * @param gateway TACGateway instance
	 */
	public PersistorCreateTimerTask(TACGateway gateway)
	{
		this.gateway = gateway;
		// set this thread to call create persistors slightly early.
		numberMillisEarly = getWakeupInterval() / -20;
		// With a 900000 ms interval, the task wakes 45000 ms before a boundary. A run at 10:14:15
		// adds 90000 ms, reaching 10:15:45, which rounds down to 10:15. The roll-forward must
		// exceed the early amount (1/10 > 1/20) so the new file starts at the coming boundary and
		// not the current one.
		rollForwardTime = getWakeupInterval() / 10;
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.tac.persistors.timers.PersistorTimerTask#getInitialSleepTime() */
	public long getInitialSleepTime()
	{
		return getInitialSleepTimeWithOffset(numberMillisEarly);
	}
	
	/**
	 * Set the time that this thread should next be executed
	 * @param nextExecutionTime the next execution time in milliseconds
	 */
	public void setNextExecutionTime(long nextExecutionTime)
	{
		 trace.log(TraceLevel.DEBUG, "Setting the next execute time to " + nextExecutionTime + " " + (new Date(nextExecutionTime)));
		 this.nextExecutionTime = nextExecutionTime;
	}
	
	/**
	 * Creates the persistors immediately
	 * instead of waiting for the timer thread to fire
	 */
	public void createPersistorsImmediately()
	{
		// An offset of 0 gives a file covering the interval that is already in progress.
		createPersistors(0);
	}
	
	/**
	 * This method is called to create the persistors.
	 */
	public void run()
	{
		createPersistors(rollForwardTime);
	}
	
	/**
	 * Creates the persistors
	 * @param offset the time offset when determining the start and stop time for the file being rolled.
	 */
	private void createPersistors(long offset)
	{
		long fileStart = determineFileStart(offset);
		// Files are exactly one interval long and aligned to interval multiples.
		long fileEnd = fileStart + getWakeupInterval();
						
		trace.log(TraceLevel.DEBUG, "Creating new persistors at: " + getTimeInfo());		
		trace.log(TraceLevel.VERBOSE, "     Using filestart time of: " + fileStart + " " + (new Date(fileStart)));
		trace.log(TraceLevel.VERBOSE, "     Using fileEnd time of: " + fileEnd + " " + (new Date(fileEnd)));
		// create the persistors
		ITACPersistor[] persistors = PersistorManager.getInstance().createNewPersistors(fileStart, fileEnd);
			
		if(persistors != null)
		{
			// add the persistors
			trace.log(TraceLevel.VERBOSE, "     Adding " + persistors.length + " persistors");					
		}
		else
		{
			trace.log(TraceLevel.ERROR, "     Call to create persistors created a null array");
		}
		// A null array is logged above but still handed to addPersistors.
		gateway.addPersistors(persistors);				
		trace.log(TraceLevel.DEBUG, "Done creating new persistors");
	}

	/**
	 * Used to determine the start time of the persistor being created
	 * @param offset the time offset added to the current time
	 * @return the start time of the persistor
	 */
	private long determineFileStart(long offset)
	{
		long now = I3CommonTime.getTime();
		long fileStamp = now + offset;
		// round down to an even multiple of the wakeup interval
		long fileStart =  (fileStamp/getWakeupInterval());
		fileStart = fileStart * getWakeupInterval();
		return fileStart;
	}
}
