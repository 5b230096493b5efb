/*
 * Extends the javelin Logger: it builds PssLogRecord and TimeCycleLogRecord entries, stamps them
 * with time, logger name, caller source, product data and log folder, and publishes them to its
 * own handlers. The public level-named and log overloads all lead into a few protected log
 * methods: those that take application fields go through the LogResource overload, which fills
 * missing fields from the root product data, and the others go through logPrint. Every path ends
 * in the synchronized logEntry. Configuration comes from a JDOM element through update, which sets
 * the level and dictionary, rebuilds the console, file and swing handlers, and sets the filter.
 * setProductDataHolder, setUseSubFoldersPerInstance and setLoggerAlias must run before update,
 * because path resolution and file handler creation read them.
 */
package com.sydalia.shared.util.logger;

import com.javelin.util.logging.ConsoleHandler;
import com.javelin.util.logging.Filter;
import com.javelin.util.logging.Formatter;
import com.javelin.util.logging.Handler;
import com.javelin.util.logging.LogManager;
import com.javelin.util.logging.LogRecord;
import com.javelin.util.logging.SwingConsoleHandler;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class PssLogger extends com.javelin.util.logging.Logger implements Logger {

 /**
  * Cycle handed to every TimeCycleLogRecord this logger creates. setMsgCycle changes it only for
  * records built afterwards.
  */
 private long defTime = 86400000/12;	// 2 hours
 /**
  * Absolute dictionary path resolved by setDictionaryPath. It is null until set, or after
  * resolution fails, and each LogResourceTranslator receives whatever value it holds at that
  * moment.
  */
 protected String defDictionaryFileName = null;
 /**
  * Shared by all instances: only the first getLogger call that creates a new logger removes the
  * LogManager's global handlers.
  */
 private static boolean m_handlersRemoved = false;
 /**
  * Product data exactly as passed to setProductDataHolder. It is used for resolving dictionary and
  * file handler paths.
  */
 private ProductDataHolder m_productData;
 /**
  * Product data with LogContext overrides applied. It is attached to records and supplies defaults
  * for missing application fields.
  */
 private ProductDataHolder m_rootProductRoot;
 private boolean useSubFoldersPerInstance;
 private String loggerAlias;
 private boolean m_loadedFromLocal;
 protected long i3offset;
	// keep the offset time to avoid querying it for every log entry
 private long LastI3TimeUpdate = 0;
	
 /**
  * Used only by the instance-ID log overload to turn an ID into server and instance names.
  */
 protected InstanceNameTranslator insnameTrans;
 protected Filter filter;
 /**
  * First logger directory reported by LogService, with backslashes turned into slashes. It is
  * attached to every record in logEntry.
  */
 protected String listFiles = null;
 /**
  * Counts the early returns from initializeLoggerMinLevel made while fewer than three handlers
  * exist. It stops at 3 and reset() sets it back to 0.
  */
 private byte m_minLevelTriesCount = 0;
 /**
  * Static caches of the Class objects whose names runObject compares against configured formatter
  * names.
  */
 private static Class traceFormatterClass;
 private static Class logFormatterClass;
 private static Class eventFormatterClass;

 protected PssLogger(String name) {
   this(name, null);
  }


 /**
  * CONFIG is a starting level only. getLogger then applies the LogManager level for the name, and
  * the null-ignoring setLevel override keeps CONFIG when LogManager has none.
  */
 protected PssLogger(String name, String resourceBundleName) {
     super(name, resourceBundleName);
	  setLevel(Level.CONFIG);
  }
  
  public long getMsgCycle()
  { return defTime;
  }
  public void setMsgCycle(long msgCycle)
  { defTime = msgCycle;
  }

  public String getDictionaryPath()
  { return  defDictionaryFileName;
  }

  /**
   * The template is expanded by LoggerOperations.loggerNameTranslate using the product codes, the
   * subfolder flag and the alias. Any exception sets the path to null, including the
   * NullPointerException thrown when setProductDataHolder was never called, so translations then
   * run without a dictionary.
   */
  void setDictionaryPath(String dictionaryPath) {
      try {
   		defDictionaryFileName = new SafeFile(LoggerOperations.loggerNameTranslate(getName(),dictionaryPath, m_productData.getServerName() 
			,m_productData.getProductCode() ,m_productData.getProductName() ,m_productData.getInstallationCode() 
			,m_productData.getInstanceName() ,m_productData.getTechnologyCode(), getUseSubFoldersPerInstance(),getLoggerAlias())).getAbsolutePath();
      }
      catch(Exception e){
			defDictionaryFileName = null;
	  }
  }
  public static com.javelin.util.logging.Logger getLogger(String name) {
       return getLogger(name,null);
  }
  /**
   * A logger already registered under the name is returned as LogManager gives it. Otherwise a new
   * PssLogger is created, its level is taken from LogManager, and it is registered so later calls
   * for the same name return it.
   */
  public static com.javelin.util.logging.Logger getLogger(String name, String resourceBundleName) {
        if (name == null)
            throw new IllegalArgumentException("Name is null.");
        com.javelin.util.logging.Logger logger = LogManager.getLogManager().getLogger(name);
        if (logger == null) {
            if (!m_handlersRemoved) {
                LogManager lm = LogManager.getLogManager();
                synchronized (lm) {
                    lm.removeAllGlobalHandlers();
                }
                m_handlersRemoved = true;
            }
            logger = new PssLogger(name, resourceBundleName);
            logger.setLevel(LogManager.getLogManager().getLevel(name));
            LogManager.getLogManager().addLogger(logger);
        }
        return logger;
  }
  
  public boolean getUseGlobalHandlers() {
      return false;
  }
  


 /**
  * LastI3TimeUpdate starts at 0, so the first call with a real timestamp always queries I3Time.
  * Example: after a refresh at t=1,000,000, a call at 4,600,000 (a gap of exactly 3,600,000) keeps
  * the cached offset, while a call at 4,600,001 refreshes it. Within this class the method is
  * called only from the synchronized logEntry.
  */
 public long getI3offset(long currentTime)
 {
	// refresh the cached offset at most once an hour
	if (( currentTime-LastI3TimeUpdate)>3600*1000)
	{
		LastI3TimeUpdate = currentTime;
		i3offset =  I3Time.getOffsetMilliseconds();
	}
	
	return  i3offset;

 }
 
 
 /**
  * The record's own time and logger name are overwritten before the filter sees it. The level
  * check comes first, so a disabled record is never stamped.
  */
 public void log(PssLogRecord record) {
	
     if (!isLoggable(record.getLevel())) {
            return;
        }
     record.setMillis(System.currentTimeMillis());
     record.setLoggerName(getName());
     if (getFilter() != null) {
           if (!getFilter().isLoggable(record)) {
               return;
           }
        }
     record.setProductDataHolder(m_rootProductRoot);
	  logEntry(record);
	
 }

/**
 * Shared final step of every log path. Callers must set the record's millis first, because the I3
 * offset is looked up for that timestamp. The thread ID stored is the Thread object's hashCode.
 * Handlers are called in array order, and an exception from one stops delivery to the rest.
 */
private synchronized void logEntry(PssLogRecord record){
    record.setThreadID(Thread.currentThread().hashCode());
    record.setThreadName(Thread.currentThread().getName());
    
	record.addI3commonTimeOffset(getI3offset(record.getMillis())); //add offset to common time
    record.setFileList(listFiles);
	record.setResourceBundle(getResourceBundle());
    Handler handlers[] = getHandlers();
    for (int i=0; i < handlers.length; i++) {
          handlers[i].publish(record);
     }
}

    //same as log(level,..) but using PssLogRecord
	protected void log(Level level, String sourceClassName, String sourceMethodName, String msg, Object[] parameters, Throwable thrown, String resourceBundleName) {
      if (!isLoggable(level)) {
            return;
      }
      // With no parameters the record is a TimeCycleLogRecord carrying defTime. With parameters it
      // is a plain PssLogRecord holding them.
      PssLogRecord record;
    if (parameters==null)
		{
		  record = new TimeCycleLogRecord(level, msg,defTime);
		}
		else
		{
		 record = new PssLogRecord(level, msg);
		 record.setParameters(parameters);
		}
	  //add time fields
	  record.setMillis(System.currentTimeMillis());
	  record.setLoggerName(getName());

	 
		  if (getFilter() != null) 
		  {
            if (!getFilter().isLoggable(record)) {
                return;
            }
          }
     
      // If no source is specified then we try to set the source of the
    // log record from the stacktrace of the specified throwable.      
		if (sourceClassName != null && sourceMethodName!=null){
                record.setSourceClassName(sourceClassName);
                record.setSourceMethodName(sourceMethodName);
      }
		else
		{
            // No explicit source was given. A new Exception is built here only to capture the
            // caller's stack, and the logger's own frames are skipped. A real throwable instead
            // supplies its first com.sydalia frame. Note that setThrown is reached only on this
            // branch, so a throwable passed together with an explicit source is not attached.
            if (thrown == null) {
				setSource(record, new Exception(),true);
                } else {
					setSource(record, thrown,false);
               }
           record.setThrown(thrown);
       }
		
		record.setProductDataHolder(m_rootProductRoot);
		logEntry(record);
	}



	/**
 	* LOGGING CONVENIENCE METHODS - SEE DOCUMENTATION FOR Logger
 	* FOR INFORMATION ABOUT THE USAGE OF THESE METHODS **
 	*/

public void finest(String resourceId, String defaultMessage, Object[] resourceVars) {
        // The level-named helpers below pass no source class or method, so setSource later finds
        // the caller from a fresh stack trace. When a throwable is given, setSource uses its first
        // com.sydalia frame instead.
        log(Level.FINEST, null, null, resourceId, defaultMessage, resourceVars, null,null,null);
}
public void finest(LogResource logResource) {
        log(Level.FINEST, null, null, logResource, null,null,null);
}
/**
 * "-1" is the resource ID used for plain messages that have no dictionary entry. The single-String
 * variants are synchronized on the logger, unlike their neighbours.
 */
public synchronized void finest(String msg) {
          log(Level.FINEST, null, null, "-1", msg ,null,null ,null,null);
}
public void finest(String msg, Throwable thrown) {
        log(Level.FINEST, null, null,  "-1", msg ,null,null,thrown,null);
}
       
public void finest(String msg, Object[] params) {
        log(Level.FINEST, null, null, "-1", msg, null, params,null,null);
}
public void finer(String resourceId, String defaultMessage, Object[] resourceVars){
        log(Level.FINER, null, null, resourceId, defaultMessage, resourceVars, null,null,null);
}
public void finer(LogResource logResource) {
        log(Level.FINER, null, null, logResource, null,null,null);
}
public synchronized void finer(String msg) {
          log(Level.FINER, null, null, "-1", msg ,null,null, null,null);
}
public void finer(String msg, Throwable thrown) {
        log(Level.FINER, null, null, "-1", msg ,null, null, thrown,null);
}
       
public void finer(String msg, Object[] params) {
        log(Level.FINER, null, null, "-1", msg, null,params,null,null);
}
public void fine(String resourceId, String defaultMessage, Object[] resourceVars) {
        log(Level.FINE, null, null,resourceId, defaultMessage, resourceVars, null,null,null);
}
public void fine(LogResource logResource) {
        log(Level.FINE, null, null, logResource, null ,null,null);
}
public synchronized void fine(String msg) {
          log(Level.FINE, null, null, "-1", msg,null, null,null,null);
}
       
public void fine(String msg, Object[] params) {
        log(Level.FINE, null, null, "-1", msg, null, params,null,null);
}


/**
 * Logs the exception's own resource, message and parameters, and passes the exception itself as
 * the throwable.
 */
public void fine(PssInternalException e) {
        log(Level.FINE, null, null, e.getLogResource(), e.getMessage(), e.getLogResourceParms(), null, e,null );
}
public void fine(String msg, Throwable thrown) {
        log(Level.FINE, null, null, "-1", msg, null, null, thrown,null);
}
/**
 * thrown must be non-null because its message becomes the default text. cm.doWork() runs after the
 * log call even when FINE is disabled, and a null cm fails only after logging.
 */
public void fine(LogCallBackMethod cm, String exceptionID, Throwable thrown) {
        log(Level.FINE, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
		cm.doWork();
}

public void config(String resourceId, String defaultMessage, Object[] resourceVars) {
      log(Level.CONFIG, null, null, resourceId, defaultMessage, resourceVars, null,null,null);
}
public void config(LogResource logResource) {
        log(Level.CONFIG, null, null, logResource, null ,null,null);
}
public void config(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown) {
        log(Level.CONFIG, null, null, resourceId, defaultMessage, resourceVars, null, thrown,null);
}
public void config(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams) {
        log(Level.CONFIG, null, null, resourceId, defaultMessage, resourceVars, moreParams,null,null);
}
public void config(PssInternalException e) {
        log(Level.CONFIG, null, null, e.getLogResource(), e.getMessage(), e.getLogResourceParms(), null,e, null);
}       
/**
 * The throwable's message serves as the default text, so a null throwable fails before any level
 * check.
 */
public void config(String exceptionID, Throwable thrown) {
        log(Level.CONFIG, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
}        

public void info(LogResource logResource) {
        log(Level.INFO, null, null, logResource, null , null,null);
}
public void info(String resourceId, String defaultMessage, Object[] resourceVars) {
        log(Level.INFO, null, null, resourceId, defaultMessage, resourceVars, null,null,null);
}       
public void info(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown) {
        log(Level.INFO, null, null, resourceId, defaultMessage, resourceVars, null, thrown,null);
}
public void info(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams) {
        log(Level.INFO, null, null, resourceId, defaultMessage, resourceVars, moreParams,null,null);
}       
public void info(PssInternalException e) {
        log(Level.INFO, null, null, e.getLogResource(), e.getMessage(), e.getLogResourceParms(), null, e,null );
}       
public void info(String exceptionID, Throwable thrown) {
        log(Level.INFO, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
}       

public void info(LogCallBackMethod cm, String exceptionID, Throwable thrown) {
        log(Level.INFO, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
		cm.doWork();
}     

       
       
public void warning(String resourceId, String defaultMessage, Object[] resourceVars) {
        log(Level.WARNING, null, null,  resourceId, defaultMessage, resourceVars, null,null,null);
}
public void warning(LogResource logResource) {
        log(Level.WARNING, null, null, logResource,  null , null,null);
}      
public void warning(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown) {
        log(Level.WARNING, null, null, resourceId, defaultMessage, resourceVars, null, thrown,null);
}

public void warning(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams) {
        log(Level.WARNING, null, null, resourceId, defaultMessage, resourceVars,  moreParams,null,null);
}

public void warning(PssInternalException e) {
        log(Level.WARNING, null, null, e.getLogResource(), e.getMessage(), e.getLogResourceParms(), null, e,null );
}
public void warning(String exceptionID, Throwable thrown) {
        log(Level.WARNING, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
}    

public void warning(LogCallBackMethod cm, String exceptionID, Throwable thrown) {
        log(Level.WARNING, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
		cm.doWork();
}   

public void severe(LogResource logResource) {
        log(Level.SEVERE, null, null, logResource, null , null,null);
}
public void severe(String resourceId, String defaultMessage, Object[] resourceVars) {
        log(Level.SEVERE, null, null, resourceId, defaultMessage, resourceVars, null,null,null);
}       
public void severe(String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown) {
        log(Level.SEVERE, null, null, resourceId, defaultMessage, resourceVars, null, thrown,null);
}
public void severe(PssInternalException e) {
        log(Level.SEVERE, null, null, e.getLogResource(), e.getMessage(), e.getLogResourceParms(), null, e,null );
}
/**
 * Logs at SEVERE and then runs the callback, matching the fine, info and warning callback
 * variants.
 */
public void server(LogCallBackMethod cm, String exceptionID, Throwable thrown) {
        log(Level.SEVERE, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
		cm.doWork();
}       
       
public void severe(String exceptionID, Throwable thrown) {
        log(Level.SEVERE, null, null, exceptionID, thrown.getMessage(), null, null, thrown,null);
}    

public void severe(String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams) {
        log(Level.SEVERE, null, null, resourceId, defaultMessage, resourceVars, moreParams ,null,null);
}

/**
 * These generic overloads fill the unused positions with null and route to the nine-argument
 * String log, then to logPrint. Product fields therefore always come from the root product data.
 */
public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars) {
        log(level, null, null, resourceId, defaultMessage, resourceVars, null,null,null );
}

public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams) {
        log(level, null, null, resourceId, defaultMessage, resourceVars, moreParams ,null,null);
}

public void log(Level level, String resourceId) {
        log(level, null, null, resourceId, null,null, null,null,null);
}
/**
 * No default message is given, so the text depends entirely on resolving resourceId against the
 * dictionary.
 */
public void logObjects(Level level, String resourceId, Object[] moreParams) {
        log(level, null, null, resourceId, null, null,moreParams,null,null);
}
public void log(Level level, String resourceId, Throwable thrown) {
        log(level, null, null, resourceId, null, null, null,thrown,null);
}

public void logObjects(Level level, String resourceId, Object[] resourceVars,Object[] moreParams) {
        log(level, null, null, resourceId, null, resourceVars,  moreParams,null,null);
}

public void log(Level level, String resourceId, Object[] resourceVars,Throwable thrown) {
        log(level, null, null, resourceId, null, resourceVars,  null,thrown,null);
}

public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, Throwable thrown) {
        log(level, null, null, resourceId, defaultMessage, resourceVars,  moreParams, thrown,null);
}


/**
 * Routes to the String overload that carries application fields, and from there to the LogResource
 * overload that resolves missing ones.
 */
public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Object[] moreParams, String moreData,String appID,String appInstName,String appInstNumber ,String appInstComp ,String baseComp ,Throwable thrown, boolean useFilter )
{
    log(level, null, null, resourceId, defaultMessage, resourceVars, moreParams, thrown,null,moreData, appID,appInstName,appInstNumber, appInstComp , baseComp,useFilter);
}


public void log(Level level, String resourceId, Object[] resourceVars) {
        log(level, null, null, resourceId, null,resourceVars, null ,null,null);
}
public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars,  Object[] moreParams, String moreData, String appID, String appInstName, String appInstNumber, String appInstComp, String baseComp ,boolean useFilter) {
        log(level, null, null, resourceId, defaultMessage, resourceVars, moreParams, null,null,moreData, appID,appInstName, appInstNumber , appInstComp ,baseComp,useFilter );
}
/**
 * The instance ID provides both the server name, passed in the appID slot, and the instance name,
 * passed in the component slot. Without a translator both are null, and the LogResource overload
 * then substitutes the root product data's server name and instance name.
 */
public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars,  Object[] moreParams, String moreData, String appInstName, String appInstNumber, int instanceId ,String baseComp, boolean useFilter) {
	if (insnameTrans !=null)
	{
			log(level, resourceId, defaultMessage, resourceVars, moreParams, moreData, insnameTrans.getServerNameByInstanceID(instanceId), appInstName, appInstNumber, insnameTrans.getInstanceNameByID(instanceId), baseComp ,  useFilter);
	}
	else
	{
		 log(level, resourceId, defaultMessage, resourceVars, moreParams, moreData, null, appInstName, appInstNumber, null, baseComp ,  useFilter);
	}
}



/**
 * Resolves the text immediately with the current dictionary path, rather than returning a
 * LogResource for a record.
 */
public String getMSGTranslation(String resourceId, String defaultMessage, Object[] resourceVars)
{
	return new LogResourceTranslator(defDictionaryFileName, resourceId, defaultMessage, resourceVars).getMessage();
}

/**
 * Same routing as the String-based variant, with no throwable.
 */
public void log(Level level, LogResource logResource, Object[] moreParams, String moreData, String appID, String appInstName ,String appInstNumber, String appInstComp, String baseComp ,boolean useFilter) {
        log(level, null, null, logResource, moreParams ,   null,null,moreData,appID,appInstName,appInstNumber, appInstComp , baseComp,useFilter );
}

public void log(Level level, String resourceId, String defaultMessage, Object[] resourceVars, Throwable thrown) {
        log(level, null, null, resourceId, defaultMessage, resourceVars, null, thrown,null );
}

public void log(Level level, LogResource logResource) {
        log(level, null, null, logResource, null , null,null);
}
public void log(Level level, LogResource logResource, Object[] resourceVars) {
        log(level, null, null, logResource, resourceVars , null,null);
}
public void log(Level level, LogResource logResource, Throwable thrown) {
        log(level, null, null, logResource, null, thrown,null);
}

	/*
	 * LOGGING METHODS TAKING LOGRESOURCE AND LOG MESSAGE
	 */
	protected void log(Level level, String sourceClassName, String sourceMethodName, LogResource lrMsg,
            Object[] moreParams, Throwable thrown, String resourceBundleName, String moreData, String appID,
            String appInstName, String appInstanceNumber, String appInstanceComponent, String baseComponent, boolean useFilter) {
        
		// Unlike the seven-argument paths, this one accepts per-call application fields. Each
		// field left null takes a root product value: appID from the server name, appInstName from
		// the product code, appInstanceNumber from the installation code, appInstanceComponent
		// from the instance name and baseComponent from the technology code. The root data must
		// therefore be set before logging here.
		if (!isLoggable(level)) 
			return;
		
		PssLogRecord record;
		if (moreParams == null) {
			record = new TimeCycleLogRecord(level, lrMsg, defTime);
        } else {
            record = new PssLogRecord(level, lrMsg);
            record.setParameters(moreParams);
        }
		record.setMillis(System.currentTimeMillis());
		record.setLoggerName(getName());
		// Set before the filter runs, so a filter can read the per-call useFilter flag.
		record.setUseFilter(useFilter);
		if (getFilter() != null) {
			if (!getFilter().isLoggable(record)) {
				return;
        	}
        }
		if (moreData !=null)
		{
			record.setMore(moreData);
		}
		if(appID==null)
			appID=m_rootProductRoot.getServerName();

		if(appInstName==null)
			appInstName=m_rootProductRoot.getProductCode();

		if(appInstanceNumber==null)
			appInstanceNumber=m_rootProductRoot.getInstallationCode();

		if(appInstanceComponent==null)
			appInstanceComponent=m_rootProductRoot.getInstanceName();

		if(baseComponent==null)
			baseComponent=m_rootProductRoot.getTechnologyCode();

		// The local server name always comes from the root data and has no per-call override.
		record.setProductDataHolder(appID, m_rootProductRoot.getLocalServerName(), appInstName,
				appInstanceNumber, appInstanceComponent, baseComponent);
		
        // If no source is specified then we try to set the source of the
        // log record from the stacktrace of the specified throwable.
		if (sourceClassName != null && sourceMethodName != null)
		{
			record.setSourceClassName(sourceClassName);
			record.setSourceMethodName(sourceMethodName);
		}
		else 
		{
			// As in the seven-field overload above, the throwable is attached only when no
			// explicit source is given.
			if (thrown == null) 
			{
				setSource(record, new Exception(),true);
			}
            else 
			{
				setSource(record, thrown,false);
			}
			record.setThrown(thrown);
		}

		logEntry(record);
	}
	//same as above but differ in the way the message composed (without using LogResource)
	protected void log(Level level, String sourceClassName, String sourceMethodName,
			String resourceId, String defaultMessage, Object[] resourceVars,
			Object[] moreParams, Throwable thrown, String resourceBundleName, String moreData,String appId,
                String appInstName, String appInstanceNumber, String appInstanceComponent, String baseComponent, boolean useFilter) {

		if (!isLoggable(level)) 
			return;
		
		// The level check above comes before this point, so a disabled level never builds a
		// translator.
		LogResource lrMsg = getMessage(resourceId, defaultMessage, resourceVars);
		log(level, sourceClassName, sourceMethodName, lrMsg, moreParams, thrown, resourceBundleName,moreData,appId,appInstName,appInstanceNumber,appInstanceComponent,baseComponent,useFilter);
	}

	 public void log(Level level, String sourceClassName,
		 			String sourceMethodName, String resourceId,
		 			String defaultMessage, Object[] resourceVars,
		 			Object[] moreParams, Throwable thrown, String resourceBundleName) {

		 if (!isLoggable(level)) 
		 	return;
		 
		 logPrint(level, sourceClassName, sourceMethodName, getMessage(resourceId,defaultMessage, resourceVars), moreParams, thrown, resourceBundleName);
	 }

	

	 /*
	  * Logging methods for logrecord (old logrecord as appears in logger's
	  * documentation
	  */
	 protected void log(Level level, String sourceClassName,
			 String sourceMethodName, LogResource lrMsg, Object[] moreParams,
			 Throwable thrown, String resourceBundleName) {

		 if (!isLoggable(level)) {
			 return;
		 }
		 logPrint(level, sourceClassName, sourceMethodName, lrMsg, moreParams, thrown, resourceBundleName);
	}

	/**
	 * Always builds a TimeCycleLogRecord, even when moreParams is non-null, which the other
	 * builders would make a plain PssLogRecord. The throwable is attached before filtering and
	 * regardless of the source branch.
	 */
	protected synchronized void logPrint(Level level, String sourceClassName,
			String sourceMethodName, LogResource logResource,
			Object[] moreParams, Throwable thrown, String resourceBundleName) {
		PssLogRecord record;
		record = new TimeCycleLogRecord(level, logResource, defTime);
		record.setParameters(moreParams);
		record.setMillis(System.currentTimeMillis());
		record.setLoggerName(getName());
		if (thrown != null)
		{
            	record.setThrown(thrown);
		}

         
        if (getFilter() != null) {
			if (!getFilter().isLoggable(record)) {
				return;
			}
        }

         // If no source is specified then we try to set the source of the
         // log record from the stacktrace of the specified throwable.
		if (sourceClassName != null && sourceMethodName != null)
		{
                record.setSourceClassName(sourceClassName);
                record.setSourceMethodName(sourceMethodName);
		} 
		else 
		{
			if (thrown == null)
			{
				setSource(record, new Exception(),true);
			}else
			{
				setSource(record, thrown,false);
			}
		}  	

         record.setProductDataHolder(m_rootProductRoot);
         logEntry(record);
	}

	 /*
	  * Sets the record source from the stack trace of the throwable.
	  * If filterLogger is true, frames of the logger classes are skipped;
	  * otherwise the first com.sydalia frame is used.
	  */
	protected void setSource(LogRecord record, Throwable thrown, boolean filterLogger)
	{

		// Two stages. The structured stack trace returns as soon as it has at least one frame, so
		// the text parse below is reached only when the trace is empty or the first stage threw.
		// Example for a new Exception() made in logPrint: frames logPrint, log and finest belong
		// to this package and are skipped, and the first caller frame outside it becomes the
		// source.
		String myPackage = "com.sydalia.shared.util.logger";
		try
		{
			StackTraceElement st[] = thrown.getStackTrace();
	   		for (int i = 0; i < st.length; i++)
	        {
				if (filterLogger)
				{ // set the logger source only if one was created by the logger
					// A contains test, so any class name holding either string is skipped, and not
					// only exact matches.
					if ((st[i].getClassName().indexOf("com.javelin.util.logging.Logger") < 0)
						&& st[i].getClassName().indexOf(myPackage) < 0)
					{
	 	           		record.setSourceClassName(st[i].getClassName());
	 	           		record.setSourceMethodName(st[i].getMethodName());
	 	           		return;
					}
				}
				else
				{
					if (st[i].getClassName().startsWith("com.sydalia"))
	 	   			{
	 	           		record.setSourceClassName(st[i].getClassName());
                     	record.setSourceMethodName(st[i].getMethodName());
                     	return;
					}
				}
			}
			// No frame matched: the top frame is used, which is where the throwable was created.
			// When filtering, that is a logger frame.
			if (st.length >= 1) {
				record.setSourceClassName(st[0].getClassName());
                   record.setSourceMethodName(st[0].getMethodName());
                return;
            }
          }
          catch (Exception ex) {
          }

		try
		{

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			thrown.printStackTrace(pw);
			BufferedReader br = new BufferedReader(new StringReader(sw.toString()));
			// Skipping the toString() text and then reading a line consumes the whole header line
			// of the printed trace. Only the "at ..." lines remain.
			String com = thrown.toString();
			if (com != null)
				br.skip(com.length());
			br.readLine(); // skip exception cause line
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// Lines naming this logger class anywhere after position 0 are dropped before the
				// package test runs.
				if (line.indexOf(getClass().getName()) > 0)
				{
					continue;
				}

				// The check uses the first '(' and the cut uses the last one. Lines with no '('
				// are ignored.
				int i = line.indexOf('(');
				if (i > 0)
				{
					String sourceString = line.substring(0, line.lastIndexOf('('));

					if (filterLogger)
					{
						if ((sourceString.indexOf("com.javelin.util.logging.Logger") >= 0)
								|| sourceString.indexOf(myPackage) >= 0)
						{
							continue;
						}
					}
					// For example, "\tat com.sydalia.a.B.run" is the text cut before the last '('.
					// The class becomes "com.sydalia.a.B", taken from after "at " up to the last
					// dot, and the method becomes "run".
					int atIndex = sourceString.indexOf("at ");
					int dotIndex = sourceString.lastIndexOf('.');
					if (atIndex >= 0 &&  (atIndex + 3 < sourceString.length()) && dotIndex >= 0 && (dotIndex + 1) < sourceString.length())
					{
						record.setSourceClassName(sourceString.substring(atIndex + 3, dotIndex));
						record.setSourceMethodName(sourceString.substring(dotIndex + 1));
						return;
					}
				}
			}
		}

		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * Read by loggerNameTranslate for both the dictionary path and file handler names. Set it
     * before update for it to take effect.
     */
    public void setUseSubFoldersPerInstance(boolean _useSubFoldersPerInstance)
    {
 		useSubFoldersPerInstance = _useSubFoldersPerInstance;
    }

    public boolean getUseSubFoldersPerInstance()
    {
 		return  useSubFoldersPerInstance;
    }

   /**
    * Also passed to loggerNameTranslate, so it must be set before update.
    */
   public void setLoggerAlias(String _loggerAlias)
    {
        loggerAlias = _loggerAlias;
    }
    public String getLoggerAlias()
    {
        return  loggerAlias;
    }

	public void setInstanceTranslater(InstanceNameTranslator _insnameTrans)
    {
		insnameTrans = _insnameTrans;
	}

	public void setLoadedFromLocal(boolean local)
	{
		m_loadedFromLocal = local;
	}
	public boolean isLoadedFromLocal()
	{
		return m_loadedFromLocal;
	}

	/**
	 * Keeps the previous value when LogService reports no directories or throws. Example: "a\b" is
	 * stored as "a/b".
	 */
	private void updateFileList()
   {
       try
	   {
           Object obj[] = LogService.getLoggerDirectories(this).toArray();
           if(obj.length > 0)
		   {
              listFiles = (String)obj[0];
              if(listFiles != null)
                  listFiles = listFiles.replace('\\','/');
           }
       }
	   catch (Exception ex)
	   {
       }
   }

	 public void setProductDataHolder(String appId, String localServerName, String appInstName,
				 String appInstanceNumber, String appInstanceComponent, String baseComponent)
     {
		// Kept unmodified for path resolution. The root copy below is what records carry.
		m_productData = new ProductDataHolder(appId, localServerName, appInstName, appInstanceNumber,
					 appInstanceComponent, baseComponent);
			
		// The context is read once, here. appId and localServerName are never overridden, while
		// each non-null context code replaces the matching argument in the root copy only.
		LogContext thrGrp = LogContext.getLogContext();
		if (thrGrp == null) 
		{
			m_rootProductRoot = m_productData;
        }
        else 
		{
            if (thrGrp.getProductCode() != null) 
			{
				appInstName = thrGrp.getProductCode();
			}
            if (thrGrp.getInstallationCode() != null) 
			{
				appInstanceNumber = thrGrp.getInstallationCode();
			}
            if (thrGrp.getInstanceName() != null) 
			{
				appInstanceComponent = thrGrp.getInstanceName();
			}
            if (thrGrp.getTechnologyCode() != null) 
			{
				baseComponent = thrGrp.getTechnologyCode();
			}
            m_rootProductRoot = new ProductDataHolder(appId, localServerName, appInstName, appInstanceNumber,
                    appInstanceComponent, baseComponent);
        }
     }

	 public ProductDataHolder getProductDataHolder() 
	{
		return m_productData;
	 }
  

   	 public LogResource getMessage(String resourceId,
                               String defaultMessage,
                               Object[] resourceVars) 
	{
         // Built fresh on every call with the current dictionary path, so a later update changes
         // later messages only.
         return new LogResourceTranslator(defDictionaryFileName,resourceId,defaultMessage,resourceVars);
     }


     /*
      * checks if the message with level defined by msgLevel enabled by this logger taking in consideration
      * minimum level enablement (MinLevelEnabled) by the loggers and the handlers
      */

      public boolean isLoggerLevelEnabled(Level msgLevel)
      {
    	  // consult the global map of logger min levels
    	  Level minLoggerLevel = LoggerUpdate.m_loggerMinLevels.get(getName());
    	  // The minimum is looked up by logger name in the shared LoggerUpdate map and computed on
    	  // a miss. A message is enabled when its level value is at least that minimum.
    	  if (minLoggerLevel == null) {
    		  minLoggerLevel = initializeLoggerMinLevel();
    	  }
    	  boolean result =(minLoggerLevel.intValue() <= msgLevel.intValue() ) ? true : false;
    	  return result;
      }

  /**
   * Result: the higher of the logger's level and its lowest handler level. Example with level
   * values: handlers at 800 and 500 and the logger at 700 give 500, which is then raised to 700.
   * With fewer than three handlers, the first three calls return a copy of the logger's level
   * without caching it. Later calls sleep one second and then compute. A RuntimeException, such as
   * a null handler array reaching the loop, also returns the logger's level uncached.
   */
  private Level initializeLoggerMinLevel() {
    	Level loggerMinLevel;
  	  loggerMinLevel = Level.OFF;
      try {
    	Handler[] lhandlers = getHandlers();
    	if ((lhandlers == null) || (lhandlers.length < 3)) {
			if (m_minLevelTriesCount < 3) {
				m_minLevelTriesCount++;
				return new Level(getLevel());
			}
			EnhancedTime.sleep(1000);
		}
    	for (int i = 0 ; i < lhandlers.length ; i++) {
    		if (lhandlers[i] != null &&
    			lhandlers[i].getLevel().intValue() < loggerMinLevel.intValue()) {
    			loggerMinLevel = new Level(lhandlers[i].getLevel());
    		}
    	}
      } catch (RuntimeException ex) {
    	  return new Level(getLevel());
      }
      if (getLevel().intValue() > loggerMinLevel.intValue()) {
    	  loggerMinLevel = new Level(getLevel());
      }
      // Only results from a full computation are cached. Later calls reuse them until the map
      // entry is replaced elsewhere.
      LoggerUpdate.m_loggerMinLevels.put(getName(), loggerMinLevel);
		return loggerMinLevel;
  }

   	/*
   	 * removes all global handles and the logger's handlers.
   	 */
      void removeAllHandlers() {
         // Clears the LogManager's global handlers as well, then detaches and closes each handler
         // of this logger.
         LogManager.getLogManager().removeAllGlobalHandlers();
	     Handler handlers[] = getHandlers();
          for (int i=0; i < handlers.length; i++) {
              removeHandler(handlers[i]);
              handlers[i].close();
          }
      }
      /*
       * updates the logger according to the configuration that was changed in xml file.
       */
      void update(Element logger) {
	  	 // A missing or blank level keeps the current one. With no logger element, or no handlers
	  	 // child, only the level and dictionary are updated, and the existing handlers, filter and
	  	 // file list stay.
	  	 String l=getLevel().toString();
         setLevel(Level.parse(getValue("level", l, logger)));
         setDictionaryPath(getValue("resource",null, logger));
		 if (logger ==null)
			 return;
         Element handlers = logger.getChild("handlers");
		 if (handlers ==null)
			 return;
         // Handlers are rebuilt before the file list is read, so updateFileList sees the newly
         // created file handlers.
         initHandlers(handlers);
        //init filter
	      setFilter(getFilter(getValue("filter", null, logger)));
        //update the folders
	      updateFileList();
      }
      // null levels are ignored
      public synchronized void setLevel(com.javelin.util.logging.Level newLevel) {
           
            if (newLevel == null) return;
            super.setLevel(newLevel);
      }
	  
      /*
       * inits all handlers from the given handlers element
       */
	   private void initHandlers(Element handlers) {
           // Holding the logger's monitor keeps logEntry from publishing while the handler set is
           // being replaced.
           synchronized (this) 
		   {
              removeAllHandlers();
              if (handlers != null) 
			  {
                 initConsolHandlers(handlers.getChildren("console"));
                 initFileHandlers(handlers.getChildren("file"));
			      initSwingHandlers(handlers.getChildren("swing"));
              }
           }
       }

       /**
        * Each console element gets its own handler: SimpleFormatter by default, CONFIG level by
        * default, and a filter only when the name is recognised.
        */
       private void initConsolHandlers(List elementList) {
          if (elementList == null || elementList.size() == 0) return;
          Iterator iter = elementList.iterator();
          for (Element eltmp; iter.hasNext();) {
              eltmp = (Element) iter.next();
              Handler handler =new ConsoleHandler();
              handler.setFormatter(loadFormatter(getValue("formatter", "com.javelin.util.logging.SimpleFormatter",eltmp)));
              handler.setLevel(Level.parse(getValue("level", Level.CONFIG.toString(), eltmp)));
              handler.setFilter(getFilter(getValue("filter", null,eltmp)));
              addHandler(handler);
          }
      }
      
	  /**
	   * The formatter is passed to the constructor here, with RegularFormatter as the default.
	   */
	  private void initSwingHandlers(List elementList) 
	{
          if (elementList == null || elementList.size() == 0) return;
          Iterator iter = elementList.iterator();
          for (Element eltmp; iter.hasNext();) {
              eltmp = (Element) iter.next();
              SwingConsoleHandler handler =new SwingConsoleHandler(loadFormatter(getValue("formatter", "com.javelin.util.logging.RegularFormatter",eltmp)));
              
			  
			  handler.setLevel(Level.parse(getValue("level", Level.CONFIG.toString(), eltmp)));
              handler.setFilter(getFilter(getValue("filter", null,eltmp)));
              addHandler(handler);
          }
      }

       /**
        * The default file name template is "%r/logs/%l.log", level ALL, max-size 500000 and count
        * 0. A null m_productData stops all remaining file elements. A non-numeric size or count
        * throws NumberFormatException, which is not caught here.
        */
       private void initFileHandlers(List elementList) {
          if (elementList == null || elementList.size() == 0) return;
          Iterator iter = elementList.iterator();
          for (Element eltmp; iter.hasNext();) {
              eltmp = (Element) iter.next();
              try {
                  if (m_productData == null) {
                	  break;
                  }
                  Handler handler = LoggerOperations.createFileHandler(
                  		LoggerOperations.loggerNameTranslate(getName(), getValue("name", "%r/logs/%l.log", eltmp)
					,m_productData.getServerName() 
					,m_productData.getProductCode() 
					,m_productData.getProductName() 
					,m_productData.getInstallationCode() 
					,m_productData.getInstanceName() 
					,m_productData.getTechnologyCode() 
					,useSubFoldersPerInstance
					,loggerAlias
					)
								, Level.parse(getValue("level", Level.ALL.toString(), eltmp))
								, Integer.parseInt(getValue("max-size", "500000", eltmp))
								, Integer.parseInt(getValue("count", "0", eltmp)));
                  handler.setFormatter(loadFormatter(getValue("formatter", "com.javelin.util.logging.RegularFormatter",eltmp)));
                  handler.setFilter(getFilter(getValue("filter", null,eltmp)));
				  addHandler(handler);
              }
              catch (IOException ex) {
				// On IOException a console handler is made available first, so the SEVERE entry
				// below, which goes through logPrint, has a handler to reach.
				createEmergencyConsoleHandler();

				log(Level.SEVERE, "-1", "Can't create file handler for " + "logger:" + getName(), null, ex);
				
			}
		}
	}

    /**
     * Any ConsoleHandler, including a subclass, counts as present, so at most one emergency
     * handler is added.
     */
    private void createEmergencyConsoleHandler() {
		if (!isLoggerHaveConsoleHandler()) {
			Handler handler = LoggerOperations.createConsolHandler(Level.ALL);
			handler.setFormatter(LoggerOperations.getFormatter(true));
			addHandler(handler);
		}
	}

  private boolean isLoggerHaveConsoleHandler() {
		Handler[] handlers = getHandlers();
		
		for (int i = 0; i < handlers.length; i++) {
			if (handlers[i] instanceof ConsoleHandler) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns the child's trimmed text. A null element, a missing child or blank text gives
	 * ps_default.
	 */
	private String getValue(String if_what, String ps_default,Element elPropery){
          if(elPropery == null) return ps_default;
          String elementData = elPropery.getChildTextTrim(if_what);
          if(elementData == null || elementData.equals(""))  return ps_default;
          return elementData;
       }

      	/**
      	 * Name matching ignores case. Each call returns a new filter object, so the logger and
      	 * each handler get separate instances. A null or unknown name yields null, meaning no
      	 * filter.
      	 */
      	private Filter getFilter(String fullName) {
	   	 if (fullName != null) {
	         	if (EnhancedString.lower(fullName).equals(EnhancedString.lower("DuplicateMessageFilter"))) {
	    			return new DuplicateMessageFilter();
	         	}
		 		if (EnhancedString.lower(fullName).equals(EnhancedString.lower("DuplicateErrorMessageFilter"))) {
	         			return new DuplicateErrorMessageFilter();
		    	}
		 		if (EnhancedString.lower(fullName).equals(EnhancedString.lower("ResourceIDFilter"))) {
	         			return new ResourceIDFilter();
		    	}
				if (EnhancedString.lower(fullName).equals(EnhancedString.lower("DuplicateErrorMessageFilterWitnParams"))) {
	         			return new DuplicateErrorMessageFilterWitnParams();
		     	}
			}
		return null;
	}

 /**
  * Falls back to TraceFormatter when runObject returns null. A loaded object that is not a
  * Formatter makes the cast throw ClassCastException.
  */
 private Formatter loadFormatter(String className)
 {
   Formatter formatter = (Formatter)runObject(className);
   if(formatter != null)
    return formatter;
   else
    return new TraceFormatter();
 }
 
 /**
  * The three formatters of this package are matched by name and built directly. Their Class
  * objects are taken from array component types and cached in static fields. Any other name is
  * loaded reflectively through a no-argument constructor, including the default
  * "com.javelin.util.logging.RegularFormatter". Any failure is printed to stderr and returns null.
  */
 private Object runObject(String cls)
 {
      
      Class c = this.traceFormatterClass;
      if (c == null)
      {
            c = new TraceFormatter[0].getClass().getComponentType();
            this.traceFormatterClass = c;
      }
      if (cls.equals(c.getName()))
            return new TraceFormatter();
      
      c = this.eventFormatterClass;
      if (c == null)
      {
            c = new EventFormatter[0].getClass().getComponentType();
            eventFormatterClass = c;
      }
      
      if (cls.equals(c.getName()))
            return new EventFormatter();
      
      c = this.logFormatterClass;
      if (c == null)
      {
            c = new LogFormatter[0].getClass().getComponentType();
            this.logFormatterClass = c;
      }
      if (cls.equals(c.getName()))
            return new LogFormatter();
 
      try
      {
            // Warning - passing class name in string will cause all
            // referenced classes to get loaded
            Class<?> cs = Class.forName(cls);
            return cs.newInstance();
      }
      catch (Throwable e)
      {
            System.err.println("error creating new instance for class " + cls);
            e.printStackTrace(System.err);
            System.err.flush();
            return null;
      }
     
 }

   /**
    * Replaces the base class filter storage. Every log path in this class consults this field,
    * while handlers keep their own filters.
    */
   public Filter getFilter() {
       return filter;
   }

   public void setFilter(Filter newFilter) {
       this.filter = newFilter;
   }
   
   /**
    * Stays null until updateFileList finds a directory.
    */
   public String getDefaultLoggerPath() {
	   return listFiles;
   }

	/**
	 * Only restarts the retry counter. A minimum level already cached in LoggerUpdate is not
	 * cleared.
	 */
	public void reset() {
		m_minLevelTriesCount = 0;
	}
} // eof
