package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.loggerimp.BufferedLogger;
import com.sydalia.api.sharedutil.utilities.loggerimp.I3LoggerWrapper;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.logger.LogService;

/**
 * A Logger which main features are to provide a generic agreed interface
 * to any logger as well as a Configuration point for all loggers.
 * This Logger initialilized by {@link #init()} to be a {@link BufferedLogger Buffered One},
 * to be re-initiated by the {@link #init(String, LoggerInterface)} or {@link #init(String)}
 * methods for specific usage.
 * <p>
 * Upon initialization, the logger points to the instance
 * of the underlying underlying {@link LoggerInterface} imp class it self. 
 * So aggregating classes are therefor allowed to access the actual loggerImp by the
 * {@link #logger0} when the latter is used.
 * <p>
 * <b>Context</b>. A context level of control is implemented at the logger level.
 * This means that a given <code>LoggerInterface</code> implementation will be granted
 * a context name where the messages it processes will be associated uner this context
 * level.
 * <p>
 * A Log Context is defined for each Logger.  when the Context is not defined, it will
 * set as null.
 */
public class Logger 
{
	/**
	 * Level constants re-exported so callers can name levels without importing the underlying
	 * logger package.
	 */
	public static final Level ALL = Level.ALL;
	public static final Level FINEST = Level.FINEST;
	public static final Level FINER = Level.FINER;
	public static final Level FINE = Level.FINE;
	public static final Level CONFIG = Level.CONFIG;
	public static final Level INFO=Level.INFO;
	public static final Level WARNING=Level.WARNING;
	public static final Level SEVERE=Level.SEVERE;
	public static final Level OFF=Level.OFF;
	
	/**
	 * Message ID used for free-text messages that have no catalog entry.
	 */
	protected static final String EMPTY_ID = "-1";

	/**
	 * This indicates the context name ownership of this Logger, it is used
	 * as the context of the messages emitted through this Logger
	 */
	protected static String contextName = null;
	
	/**
	 * The Logger that is being used to log, 
	 * this logger may be changed during execution 
	 */
	protected static LoggerInterface logger0=null;

	/**
	 * Initializes the logging lobrary with default logger implementation.
	 * The default is a {@link BufferedLogger Buffered Logger} with no context defined
	 *
	 */
	public static synchronized void init()
	{
		// The buffered logger holds messages until one of the other init methods replaces it and
		// flushes them forward.
		logger0=new BufferedLogger();
	}

	/**
	 * Initializes the logging lobrary with the Logger set according to the given
	 * com.sydalia.api.sharedutil.configuration.Conf<code>loggerConf</code>.
	 * <p>
	 * This also assigns the Logger context from the configuration. 
	 * Messages buffered by a previous {@link BufferedLogger} are flushed to the new logger.
	 *  
	 * @param theConf The Conf with a context name married to a logger,
	 * 		note that several contexts correspond to a logger
	 */
	public static synchronized void init(Conf theConf)
	{
		// The context name is replaced even if creating the logger below fails.
		contextName = theConf.getString("context");
		LoggerInterface oldLogger = logger0;
		// The logger is built through InstanceFactory, so a logger-imp conf marked global returns
		// the same shared instance.
		logger0 = ((LoggerInterface)InstanceFactory.newInstance(theConf.getConf("logger-imp")));
		// The flush happens after the new logger is assigned, so buffered messages land in the
		// replacement, not in the old buffer.
		if ((oldLogger != null) && (oldLogger instanceof BufferedLogger))
		{
			((BufferedLogger)oldLogger).flush(logger0);
		}
	}

	/**
	 * Initializes the logging library with the given Logger and context name.
	 * Messages buffered by a previous {@link BufferedLogger} are flushed to the new logger.
	 */
	public static synchronized void init(String theLoggerCtx,
			 LoggerInterface theLogger)
	{
		// Passing a null logger here leaves later trace calls throwing ApiRTException, and a
		// buffered logger would be flushed into null.
		contextName = theLoggerCtx;
		LoggerInterface oldLogger = logger0;
		logger0 = theLogger;

		if ((oldLogger != null) && (oldLogger instanceof BufferedLogger))
			((BufferedLogger)oldLogger).flush(logger0);
	}

	/**
	 * instruct to logger instance to run in JUNIT testing mode.
	 * <p>
	 * This is a static call so can be put any where in the testing simulator.
	 */
	public static void setJUNITMode()
	{
		// Sets a process-wide mode on LogService; this affects every logger, not just this class.
		LogService.loggerMode=1;
	}

	/**
	 * Initializes the I3 logger with the given context, taking the product, installation,
	 * technology and instance codes from the current {@link LogContext} if one exists
	 *
	 * @param theLoggerCtx the context to register the new Logger with
	 */
	public static synchronized void init(String theLoggerCtx)
	{
		// Without a current LogContext, all identification codes are passed as null.
		LogContext lc=LogContext.getLogContext();
		if (lc != null)
			init(theLoggerCtx, null, lc.getProductCode(), 
					lc.getInstallationCode(), lc.getTechnologyCode(), lc.getInstanceName());
		else
			init(theLoggerCtx, null, null, null, null, null);
	}

	/**
	 * Initializes the I3 logger with the given context and identification codes.
	 *
	 * @param theLoggerCtx the context to register the new Logger with
	 * @param theServerName the server name
	 * 
	 */
	public static synchronized void init(String theLoggerCtx, String theServerName,
			                 String theSubSystemID, String theInstallationID, 
			                 String theTechID, String theInstanceID)
	{
		LoggerInterface oldLogger = logger0;
		// The argument order here differs from this method's parameters: the instance ID comes
		// before the tech ID.
		logger0 = new I3LoggerWrapper(
				LogService.loadLogger(theLoggerCtx, theServerName, 
		        theSubSystemID, theInstallationID, 
		        theInstanceID, theTechID, 
		        false, null));
		
		// Replacing a non-buffered logger drops it without flushing.
		if ((oldLogger != null) && 
       (oldLogger instanceof BufferedLogger))
			((BufferedLogger)oldLogger).flush(logger0);
	}

	/**
	 * Getting the Message Template of the given Message Id with its translation
	 * 
	 * @param	theMsgId message ID
	 * @param	theParams the parameters to set in the translated message
	 * 
	 * @return	The Message Template of the given Message Id with its translation,
	 * 			or the message ID itself when the current logger is not an I3 logger
	 */
	public static String getLogMSG(String theMsgId,Object[] theParams)
	{
		// Only the I3 wrapper can translate catalog IDs; any other logger, or none, gets the raw
		// ID back.
		if ((logger0 != null)
				&& (logger0 instanceof I3LoggerWrapper))
			return ((I3LoggerWrapper) logger0).getMSGTranslation(theMsgId,null,theParams);
		else
			return theMsgId;
	}

	/**
	 * Getting the Message Template of the given Message Id with its translation
	 * 
	 * @param	theMsgId message ID
	 * @param	theParams the parameters to set in the translated message
	 * 
	 * @return	The Message Template of the given Message Id with its translation,
	 * 			or the message ID itself when the current logger is not an I3 logger
	 */
	public static String getLogMSG(int theMsgId,Object[] theParams)
	{
		return getLogMSG(Integer.toString(theMsgId),theParams);
	}

	/**
	 * Every logging call ends here or in the overload below. Logging before any init throws
	 * ApiRTException instead of silently dropping the message.
	 */
	protected static void trace0(String theContext, Level theLevel, 
			String theMessageId,Object theMsgTmpl,
			Object[] theDumpableObjects)
	{
		if (logger0 == null)
			throw new ApiRTException("Logger was not initialized, use the init() methods to initialize Logger");
		else
			logger0.trace(theContext,theLevel, theMessageId, theMsgTmpl,theDumpableObjects);
	}

	protected static void trace0(String theContext, Level theLevel, 
			String theMessageId,Object theMsgTmpl,Object[] theMessageParameters, 
			Object[] theDumpableObjects)
	{
		if (logger0 == null)
			throw new ApiRTException("Logger was not initialized, use the init() methods to initialize Logger");
		else
			logger0.trace(theContext,theLevel, theMessageId, theMsgTmpl, theMessageParameters,theDumpableObjects);
	}

	/**
	 * Logs the message template with the given throwable as a dumpable object
	 */
	public static void trace(Level theLevel,Throwable theThrowable, Object theMessageTemplate)
	{
		// The throwable is passed as a dumpable, not as a message parameter.
		Object[] objArray=new Object[1];

		objArray[0]=theThrowable;

		trace0(contextName,theLevel, EMPTY_ID,theMessageTemplate,objArray);
	}

	/**
	 * logs the messageTemplate with and the given messageLevel
	 * This is the most straight forward leganacy approach which may
	 * be to append an error string, an exception string.
	 */
	public static void trace(Level theLevel, Object theMessageTemplate)
	{
		trace0(contextName,theLevel, EMPTY_ID, theMessageTemplate,null);
	}

	/**
	 * Dumps a set of given object to the logging framework in a standard
	 * manner according to the loggers formatting service.
	 * @param	theDumpableObjects		An array of dumpable objects
	 */
	public static void trace(Level theLevel, Object theMessageTemplate, Object[] theMessageParameters, 
			Object[] theDumpableObjects)
	{
		trace0(contextName,theLevel, EMPTY_ID, theMessageTemplate,theMessageParameters,theDumpableObjects);
	}
	
	/**
	 * Logs the message template in the given context with the given throwable as a dumpable object
	 */
	public static void trace(String theContext, Level theLevel,Throwable theThrowable,Object theMessageTemplate)
	{
		trace0(theContext, theLevel, EMPTY_ID,theMessageTemplate,new Object[]{theThrowable});
	}
	
	/**
	 * logs the messageTemplate with and the given messageLevel
	 * This is the most straight forward leganacy approach which may
	 * be to append an error string, an exception string.
	 */
	public static void trace(String theContext, Level theLevel,Object theMessageTemplate)
	{
		trace0(theContext, theLevel,EMPTY_ID,theMessageTemplate,null);
	}
	
	/**
	 * Central method for logging a catalog message with parameters and dumpables
	 * under the current context. Logging should be done using the explicit
	 * levels (severe,config etc.) which go through this method.
	 */
	protected static void traceWithID(Level theLevel, String theCatalogMessageID, 
			Object[] theMessageParams, 
			Object[] dumpables)
	{
		// A catalog ID with a null template means the message text comes from the catalog, not
		// from the caller.
		trace0(contextName, theLevel,theCatalogMessageID,null,theMessageParams,dumpables);
	}
	
	/**
	 * Central method for logging a catalog message with dumpables only
	 * under the current context.
	 */
	protected static void traceWithID(Level theLevel, 
			String theCatalogMessageID, Object[] dumpables)
	{
		trace0(contextName, theLevel, theCatalogMessageID,null,dumpables);
	}

	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID, Object[] theMessageParams)
	{
		traceWithID(SEVERE, theCatalogMessageID, theMessageParams, null);
	}

	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID, Object[] theMessageParams, 
			Object[] dumpables)
	{
		traceWithID(SEVERE, theCatalogMessageID, theMessageParams, dumpables);
	}

	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID)
	{
		traceWithID(SEVERE, theCatalogMessageID, null);
	}
	
	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID, Object theMessageParam)
	{
		// A single parameter is wrapped in a one-element array. A null parameter therefore becomes
		// [null], not a null array.
		traceWithID(SEVERE, theCatalogMessageID,new Object[]{theMessageParam},null);
	}

	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID, Object theMessageParam1, Object theMessageParam2)
	{
		traceWithID(SEVERE, theCatalogMessageID,
				new Object[]{theMessageParam1,theMessageParam2},null);
	}
	
	/**
	 * Logs the catalog message with the given ID at SEVERE level
	 */
	public static void severe(String theCatalogMessageID, Object theMessageParam1, 
			Object theMessageParam2, Object theMessageParam3)
	{
		traceWithID(SEVERE, theCatalogMessageID, 
				new Object[]{theMessageParam1,theMessageParam2,theMessageParam3}, null);
	}
	
	/**
	 * Logs the catalog message with the given ID at WARNING level
	 */
	public static void warning(String theCatalogMessageID, Object[] theMessageParams)
	{
		traceWithID(WARNING, theCatalogMessageID,theMessageParams, null);
	}

	/**
	 * Logs the catalog message with the given ID at WARNING level
	 */
	public static void warning(String theCatalogMessageID, Object[] theMessageParams, 
			Object[] dumpables)
	{
		traceWithID(WARNING, theCatalogMessageID,theMessageParams, dumpables);
	}

	/**
	 * Logs the catalog message with the given ID at WARNING level
	 */
	public static void warning(String theCatalogMessageID)
	{
		traceWithID(WARNING, theCatalogMessageID, null);
	}

	/**
	 * Logs the catalog message with the given ID at WARNING level
	 */
	public static void warning(String theCatalogMessageID, Object theMessageParam)
	{
		traceWithID(WARNING, theCatalogMessageID, new Object[]{theMessageParam},null);
	}

	/**
	 * Logs the catalog message with the given ID at WARNING level
	 */
	public static void warning(String theCatalogMessageID, Object theMessageParam1, 
			Object theMessageParam2)
	{
		traceWithID(WARNING, theCatalogMessageID,
				new Object[]{theMessageParam1,theMessageParam2},null);
	}

	/**
	 * Logs the catalog message with the given ID at INFO level
	 */
	public static void info(String theCatalogMessageID, Object[] theMessageParams)
	{
		traceWithID(INFO,theCatalogMessageID, theMessageParams,null);
	}

	/**
	 * Logs the catalog message with the given ID at INFO level
	 */
	public static void info(String theCatalogMessageID, Object[] theMessageParams, Object[] dumpables)
	{
		traceWithID(INFO,theCatalogMessageID, theMessageParams,dumpables);
	}

	/**
	 * Logs the catalog message with the given ID at INFO level
	 */
	public static void info(String theCatalogMessageID)
	{
		traceWithID(INFO,theCatalogMessageID,null);
	}

	/**
	 * Logs the catalog message with the given ID at INFO level
	 */
	public static void info(String theCatalogMessageID, Object theMessageParam1)
	{
		traceWithID(INFO,theCatalogMessageID,new Object[]{theMessageParam1},null);
	}

	/**
	 * Logs the catalog message with the given ID at INFO level
	 */
	public static void info(String theCatalogMessageID, Object theMessageParam1,Object theMessageParam2)
	{
		traceWithID(INFO,theCatalogMessageID,new Object[]{theMessageParam1,
		theMessageParam2},null);
	}

	/**
	 * Logs the catalog message with the given ID at CONFIG level
	 */
	public static void config(String theCatalogMessageID, Object[] theMessageParams)
	{
		traceWithID(CONFIG, theCatalogMessageID,theMessageParams, null);
	}

	/**
	 * Logs the catalog message with the given ID at CONFIG level
	 */
	public static void config(String theCatalogMessageID, Object[] theMessageParams, Object[] dumpables)
	{
		traceWithID(CONFIG, theCatalogMessageID,theMessageParams, dumpables);
	}
	
	/**
	 * Logs the catalog message with the given ID at CONFIG level
	 */
	public static void config(String theCatalogMessageID, Object theMessageParam)
	{
		traceWithID(CONFIG, theCatalogMessageID, new Object[]{theMessageParam},null);
	}
	
	/**
	 * Logs the catalog message with the given ID at CONFIG level
	 */
	public static void config(String theCatalogMessageID)
	{
		traceWithID(CONFIG,theCatalogMessageID,null);
	}

	/**
	 * Logs the catalog message with the given ID at CONFIG level
	 */
	public static void config(String theCatalogMessageID, Object theMessageParam1, 
			Object theMessageParam2, Object theMessageParam3)
	{
		traceWithID(CONFIG,theCatalogMessageID,new Object[]{theMessageParam1,
		theMessageParam2,theMessageParam3},null);
	}
	
	/**
	 * Determines if the logging level given is within the boundary 
	 * of the current context's logger logging <code>levelthreshold</code>
	 * 
	 * @param theInLevel The level to check if is supported for logging
	 * 
	 * @return true when the <code>theInLevel</code> is equal or greater than the specific logger levelThreshold
	 * 		   and false when it is not
	 */
	public static boolean isLoggerLevelEnabled(Level theInLevel)
	{
		// Unlike trace0, this dereferences logger0 directly, so calling it before init throws
		// NullPointerException.
		return logger0.isLoggerLevelEnabled(contextName,theInLevel);
	}
	
	/**
	 * Determines if the logging level given for a specific application is within the boundary 
	 * of the specifically assigned loggers logging <code>levelthreshold</code>
	 * 
	 * @param theAppCtx The logger context to check for enabled level
	 * @param theInLevel The level to check if is supported for logging by the <code>theAppCtx</code> logger
	 * 
	 * @return true when the <code>theInLevel</code> is equal or greater than the specific logger levelThreshold
	 * 		   and false when it is not
	 */
	public static boolean isLoggerLevelEnabled(String theAppCtx, Level theInLevel)
	{
		return logger0.isLoggerLevelEnabled(theAppCtx,theInLevel);
	}

	/**
	 * Logs the specific message in <code>FINE</code> level
	 *
	 * @param theMessage The message to be logged
	 */
	public static void fine(Object theMessage)
	{
		trace0(contextName,FINE,EMPTY_ID, theMessage,null);
	}

	/**
	 * Logs the specific message in <code>FINE</code> level,
	 * dumables may also be logged.
	 * 
	 * @param theAppContext The App name\context whose logger is to be used for handling this log fine request
	 *
	 * @param theMessage The message to be logged
	 */
	public static void fine(String theAppContext,Object theMessage, Object[] dumpable)
	{
		trace0(theAppContext,FINE, EMPTY_ID,theMessage,dumpable);
	}

	/**
	 * Logs the catalog message in <code>FINE</code> level,
	 * dumables may also be logged.
	 * 
	 * @param theAppContext The App name\context whose logger is to be used for handling this log fine request
	 *
	 * @param theMessageID The catalog messge id for the message to be logged
	 */
	public static void fine(String theAppContext,String theMessageID, Object[] dumpable)
	{
		// The overload is chosen by the static type: a String second argument is treated as a
		// catalog ID, while any other Object is treated as message text.
		trace0(theAppContext,FINE, theMessageID,null,dumpable);
	}

	/**
	 * Logs the specific message in <code>FINE</code> level,
	 * dumables may also be logged.
	 *
	 * @param theMessage The message to be logged
	 */
	public static void fine(Object theMessage, Object[] dumpable)
	{
		trace0(contextName,FINE, EMPTY_ID,theMessage, dumpable);
	}

	/**
	 * Logs the specific message in <code>Finer</code> level,
	 * dumables may also be logged.
	 *
	 * @param theMessage The message to be logged
	 */
	public static void finer(Object theMessage, Object[] dumpable)
	{
		trace0(contextName, FINER, EMPTY_ID,theMessage, dumpable);
	}

	/**
	 * Logs the specific message in <code>Finer</code> level,
	 * Dumables may also be logged.
	 * 
	 * @param theAppContext The App name\context whose logger is to be used for handling this log finer request
	 *
	 * @param theMessage The message to be logged
	 */
	public static void finer(String theAppContext, Object theMessage, Object[] dumpable)
	{
		trace0(theAppContext,FINER, EMPTY_ID,theMessage, dumpable);
	}

	/**
	 * Logs the specific message in <code>FINEST</code> level,
	 * Dumables may also be logged.
	 * 
	 * @param theMessage The message to be logged
	 */
	public static void finest(Object theMessage, Object[] dumpable)
	{
		trace0(contextName, FINEST, EMPTY_ID,theMessage, dumpable);
	}

	/**
	 * Logs the specific message in <code>FINEST</code> level,
	 * Dumables may also be logged.
	 * 
	 * @param theAppContext The App name\context whose logger is to be used for handling this log finest request
	 *
	 * @param theMessage The message to be logged
	 */
	public static void finest(String theAppContext, Object theMessage, Object[] dumpable)
	{
		trace0(theAppContext, FINEST, EMPTY_ID,theMessage, dumpable);
	}
	
	/**
	 * Writes log finest with START of the actual class and method the was used to invoke this action
	 */
	public static void writeLogStart()
	{
		writeLogByPrefix("Start");
	}
	
	/**
	 * Writes log finest with START of the specified class and method
	 */
	public static void writeLogStart(String className,String methodName)
	{
		writeLogByPrefix("Start", className, methodName);
	}
	
	/**
	 * Writes log finest with END of the actual class and method the was used to invoke this action
	 */
	public static void writeLogEnd()
	{
		writeLogByPrefix("End");
	}
	
	/**
	 * Writes log finest with END of the specified class and method
	 */
	public static void writeLogEnd(String className,String methodName)
	{
		writeLogByPrefix("End", className, methodName);
	}
	
	/**
	 * Get the calling stack traces where the method idx is fetched in depthLevel
	 */
	private static StackTraceElement getCallingStackTrace(int depthLevel) 
	{
		// Index 0 is this method itself. An index past the stack depth throws
		// ArrayIndexOutOfBoundsException.
		return new Exception().getStackTrace()[depthLevel];
	}
	
	/**
	 * Write the log finest by the given prefix (START or END)
	 */
	private static void writeLogByPrefix(String prefix)
	{
		// The level check comes first, so the stack is captured only when FINEST is enabled.
		if (Logger.isLoggerLevelEnabled(FINEST))
		{
			// Depth level 0 - getCallingStackTrace, 1 - writeLogByPrefix, 2 - writeLogStart/End, 3 - Calling Method
			StackTraceElement stackTraceElement = getCallingStackTrace(3);
			// The depth of 3 holds only while the call chain stays writeLogStart/End ->
			// writeLogByPrefix -> getCallingStackTrace. Adding or inlining a layer would report
			// the wrong method.
			writeLogByPrefix(prefix,stackTraceElement.getClassName(), stackTraceElement.getMethodName() );
		}
	}
	
	/**
	 * Write the log finest by the given prefix (START or END) with the given class and method names
	 */
	private static void writeLogByPrefix(String prefix,String className,String methodName)
	{
		// For example, prefix "Start", class a.B and method run give "Start class a.B method run".
		finest( prefix + " class " + className + " method " + methodName , null );
	}

	/**
	 * This method returns the logger's context name
	 */
	public static String getContext()
	{
		return contextName;
	}
}
