package com.sydalia.javaperf.tac.persistors.timers;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.persistors.TACGateway;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;

import java.util.Date;

/**
 * This timer task is run in order to close the persistors.  Once the persistor is
 * closed it is ready for harvest.
 *  
 */
public class FileRollerTimerTask extends PersistorTimerTask
{	
	private static final String ROLLING_CALLED_MESSAGE = "The timer for rolling data files awoke at: ";
	private static final String ROLLING_STARTED_MESSAGE = "Starting to roll all persistors data files";
	private static final String ROLLING_FINISHED_MESSAGE = "Finished rolling all persistors data files";
	private static final String ROLLING_EXCEPTION_MESSAGE = "An error occured while rolling the data files.  Datafile consistency and future event logging may be corrupt.";
	private static final String NEXT_EXECUTION_MEASSAGE = "The next execution should occur around: ";
					
	private TACGateway gateway = null;
	private Trace trace = Trace.getInstance(FileRollerTimerTask.class);
	/**
	 * Always replaced in the constructor, because both branches of setLatenessForThisTask assign
	 * it.
	 */
	private long numberMillisLate = 90000L; // start out assuming we're ninety seconds late
	
	/**
	 * Constructor with {@link TACGateway} as parameter
	 * @param gateway {@link TACGateway}
	 */
	public FileRollerTimerTask(TACGateway gateway)
	{
		this.gateway = gateway;
		// set numberMillisLate, if possible
		setLatenessForThisTask();
		
		// getInitialSleepTime, called below, depends on numberMillisLate, so the lateness must be
		// set before this point.
		trace.log(TraceLevel.VERBOSE, "Create a timer for rolling files at " + getTimeInfo());
		trace.log(TraceLevel.VERBOSE, "    the timer interval is: " + interval 
				+ " and the first execution of this task will occur at: "
				+ (new Date(I3CommonTime.getTime() + getInitialSleepTime())).toString());
	}
	
	protected final static String FILE_ROLL_LATENESS_PROPERTY = "com.sydalia.javaperf.tac.closefilemillis";
	
	/**
	 * Set the optional lateness property if necessary and possible
	 *
	 */
	private void setLatenessForThisTask() 
	{
		if(BootstrapProperties.getInstance().getProperty(FILE_ROLL_LATENESS_PROPERTY) != null)
		{
			try
			{
				// The value is in milliseconds. An unparsable value falls back to one tenth of the
				// interval instead of the 90000 default.
				numberMillisLate = Integer.parseInt(BootstrapProperties.getInstance().getProperty(FILE_ROLL_LATENESS_PROPERTY));
			}
			catch (NumberFormatException nfe)
			{
				numberMillisLate = getWakeupInterval() / 10;
				trace.log(TraceLevel.ERROR, "Attempted to set the file roll lateness property to a " +
						"value that was not valid: " 
							+ BootstrapProperties.getInstance().getProperty(FILE_ROLL_LATENESS_PROPERTY)
							+" Will continue with default values.", nfe);
			}
		}
		else
		{
			// For example, a 900000 ms interval gives 90000 ms, so rolling runs 90 seconds after
			// each interval boundary.
			numberMillisLate = getWakeupInterval() / 10;
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.tac.persistors.timers.PersistorTimerTask#getInitialSleepTime() */
	public long getInitialSleepTime()
	{
		// A positive offset makes the first run land after the boundary. With a 900000 ms interval
		// and 90000 ms lateness, a start at 10:07 first runs at 10:16:30.
		return getInitialSleepTimeWithOffset(numberMillisLate);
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
	 * This method marks the closed persistors as ready for harvest.
	 */
	public void run()
	{			

		try
		{
			trace.log(TraceLevel.DEBUG, getLogMessage());
			trace.log(TraceLevel.VERBOSE, ROLLING_STARTED_MESSAGE);							

			// Throwable is caught below, so nothing escapes run; a failure is only logged at
			// FATAL.
			gateway.markClosedPersistorsReadyForHarvest();

			// note the completion
			trace.log(TraceLevel.VERBOSE, ROLLING_FINISHED_MESSAGE);										

			// note the time of the next execution
			trace.log(TraceLevel.DEBUG, NEXT_EXECUTION_MEASSAGE
					+ (new Date(I3CommonTime.getTime() + interval).toString()));						
		}
		catch(Throwable t)
		{
			trace.log(TraceLevel.FATAL, ROLLING_EXCEPTION_MESSAGE, t);
		}
	}

	private String getLogMessage()
	{
		return ROLLING_CALLED_MESSAGE + getTimeInfo(); 
	}

}
