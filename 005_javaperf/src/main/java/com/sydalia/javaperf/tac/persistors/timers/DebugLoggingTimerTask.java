package com.sydalia.javaperf.tac.persistors.timers;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.persistors.TACGateway;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;

/**
 * This timer task is run in order to determine whether a special data file exists on disk.
 * If the file exists then debug data will be persisted from TAC.
 * If the file does not exist then no debug information will be persisted.
 */
public class DebugLoggingTimerTask extends PersistorTimerTask {

	private static final String LOGGING_ENABLED_MESSAGE = "Enabling TAC debug logging";
	private static final String LOGGING_DISABLED_MESSAGE = "Disabling TAC debug logging";
	private static final String PERSISTOR_CHECK_ERROR_MESSAGE = "An error occured while checking for persistors. ";
	/**
	 * 5 * 60 * 1000 = 300000 ms, used when the bootstrap property is absent.
	 */
	private static long DEFAULT_LOG_CHECK_INTERVAL = 5 * 60 * 1000;//five minutes in milliseconds
	
	private static final String TAC_LOG_INTERVAL_SYSTEM_PROPERTY = "indepth.j2ee.tac.debuglog.interval";
	
	private TACGateway gateway = null;
	private Trace trace = Trace.getInstance(DebugLoggingTimerTask.class);
	
	/**
	 * Constructor
	 * @param gateway the gateway holding the persistors
	 */
	public DebugLoggingTimerTask(TACGateway gateway)
	{
		this.gateway = gateway;
		// Allow a property to set the interval
		if(BootstrapProperties.getInstance().getProperty(TAC_LOG_INTERVAL_SYSTEM_PROPERTY) != null)
		{
			// This overrides the interval the superclass constructor read from PersistorConfig. A
			// non-numeric value throws NumberFormatException out of this constructor.
			interval = Long.parseLong(BootstrapProperties.getInstance().getProperty(TAC_LOG_INTERVAL_SYSTEM_PROPERTY));					
		}
		else
		{
			interval = DEFAULT_LOG_CHECK_INTERVAL;					
		}
		trace.log(TraceLevel.VERBOSE, "Set the TAC debug poll interval to: " + interval);
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.tac.persistors.timers.PersistorTimerTask#getInitialSleepTime() */
	public long getInitialSleepTime()
	{
		// start in ten seconds
		return 10000L;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run() */
	public void run()
	{
		// With no active persistors the debug flag is left as it is, whatever the file says.
		if(anyPersistorsAreActive())
		{
			boolean shouldBeOn = debugFileExistsOnDisk();
			// The flag is changed only when it disagrees with the file, so the enable and disable
			// messages are logged only on a transition.
			if(shouldBeOn && !ConfigurationManager.getInstance().isDebugPersistenceLogging())
			{
				trace.log(TraceLevel.DEBUG, LOGGING_ENABLED_MESSAGE);							
				ConfigurationManager.getInstance().setDebugPersistenceLogging(true);
			}
			else if(!shouldBeOn && ConfigurationManager.getInstance().isDebugPersistenceLogging())
			{
				trace.log(TraceLevel.DEBUG, LOGGING_DISABLED_MESSAGE);				
				ConfigurationManager.getInstance().setDebugPersistenceLogging(false);				
			}
		}
	}
	
	/**
	 * Return true if any persistors are currently active, else false
	 * @return true if any persistors are active
	 */
	private boolean anyPersistorsAreActive()
	{
		boolean hasPersistors = false;		
		try
		{
			// Any exception counts as no persistors, so this run changes nothing.
			hasPersistors = gateway.hasPersistors();
		}
		catch(Exception e)
		{
			// on error, persistence level logging is not turned on
			trace.log(TraceLevel.ERROR, PERSISTOR_CHECK_ERROR_MESSAGE + LOGGING_DISABLED_MESSAGE);
		}
		return hasPersistors;
	}
	
	/**
	 * Return true if the debug file exists on disk, else false
	 * @return true if the debug file exists
	 */
	private boolean debugFileExistsOnDisk()
	{
		String debugFileDir = ConfigurationManager.getInstance().getDebugFileLocation();
		String debugFileName = ConfigurationManager.getInstance().getDebugFilename();
		trace.log(TraceLevel.VERBOSE, "Checking debug in the directory: " + debugFileDir + " using filename " + debugFileName);
		// If the directory string is null, the file name alone is resolved, relative to the
		// working directory.
		File debugFile = new File(debugFileDir, debugFileName);
		return debugFile.exists();		
	}
}
