package com.sydalia.javaperf.lib.smartlink;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;

/**
 *  Class to check for the existence of a file on the file system.
 *  Turns debugging toggle flag on and off when file exists.
 */
public class ConfigurationTimerTask extends Thread {
   /** Local field for the file separator. */
   private static final String FILE_SEPARATOR = BootstrapProperties.getInstance().getProperty("file.separator");
   /** Message to be written to log indicating debugging is enabled. */
   private static final String LOGGING_ENABLED_MESSAGE = "Enabling Smartlink debug logging";
   /** Message to be written to log indicating debugging is disabled. */
   private static final String LOGGING_DISABLED_MESSAGE = "Disabling Smartlink debug logging";
   /** The default interval to use to check if a debug file exists. */
   private static long DEFAULT_LOG_CHECK_INTERVAL = 300000L;
   /** System property to use to set the log checking interval. */
   private static final String SMARTLINK_LOG_INTERVAL_SYSTEM_PROPERTY = "indepth.j2ee.smartlink.debuglog.interval";
   
   /** The path for log files */
   private static final String SMARTLINK_LOG_LOCATION_DEFAULT = new StringBuffer().append("products")
                                                                                   .append(FILE_SEPARATOR)
                                                                                   .append("insight")
                                                                                   .append(FILE_SEPARATOR)
                                                                                   .append("tacdebug").toString();
   
   /** Local field for caching the Trace instance. */
private Trace trace = Trace.getInstance(configurationTimerTaskClass == null ? (configurationTimerTaskClass = loadClass("com.sydalia.javaperf.lib.smartlink.ConfigurationTimerTask")) : configurationTimerTaskClass);   
   /** The interval to use periodically check for debug log file existence. */
   private long interval;
   private EventWriter ew;
   
   /**
    * Polls for the debug toggle file and periodically asks the given writer to clean its data
    * directory.
    */
   public ConfigurationTimerTask(EventWriter ew) {
      if(BootstrapProperties.getInstance().getProperty(SMARTLINK_LOG_INTERVAL_SYSTEM_PROPERTY) != null) {
         // A non-numeric property value throws NumberFormatException here, failing construction.
         interval = Long.parseLong(BootstrapProperties.getInstance().getProperty(SMARTLINK_LOG_INTERVAL_SYSTEM_PROPERTY));
      } else {
         interval = DEFAULT_LOG_CHECK_INTERVAL;
      }
      this.setName("SmartlinkConfigThread");
      this.ew = ew;
      trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Set the Smartlink debug poll interval to: ").append(interval).toString());
   }
   
   /**
    * Fixed ten-second initial delay; run itself does not apply it.
    */
   public long getInitialSleepTime() {
      return 10000L;
   }

   /**
    *  While coloring is enabled, checks once per poll interval for a file
    *  <code>&lt;JVMID&gt;_JE_tac_debug_on</code>; if the file is present
    *  debugging is set on and <i>vice versa</i>. Every twelfth check the
    *  data directory is cleaned.
    */
   public void run() {
	   // Counts checks so the directory cleanup runs once every twelve polls, e.g. once an hour at
	   // the default five-minute interval.
	   int i = 0;
	   // The thread ends once coloring is disabled; the flag is only re-read after each sleep.
	   while( SmartlinkManager.isColoringEnabled()) {
         try {
        	// Incremented before the check so the first cleanup comes on the twelfth pass, not the
        	// first.
        	i++;
            boolean shouldBeOn = debugFileExistsOnDisk();
            if(shouldBeOn) {
            	trace.log(TraceLevel.DEBUG, LOGGING_ENABLED_MESSAGE);
               // Debug mode is re-applied on every poll, so deleting the file turns debugging off
               // within one interval.
               SmartlinkManager.getInstance().setDebugMode(true);
            } else {
               trace.log(TraceLevel.DEBUG, LOGGING_DISABLED_MESSAGE);
               SmartlinkManager.getInstance().setDebugMode(false);
            }
            if(i%12==0) {
	    		ew.cleanDataDirectory();
	    		// Reset keeps the counter from growing without bound.
	    		i=0;
            }
            
            // If anything above throws, this sleep is skipped and the loop retries at once.
            Thread.sleep(interval);
         } catch (Exception e) {
        	 // All failures are logged and swallowed so one bad poll does not end the thread.
        	 trace.log(TraceLevel.WARNING, new StringBuffer().append("Smartlink configuration listener has failed ").append(e.getMessage()).toString());
         }
      }
   }
   
   /**
    *  Checks to see if the debug log file exists on disk.
    *  
    *  @return true if the debug file exists on the file system.
    */
   private boolean debugFileExistsOnDisk() {
      // The file name is tied to the JVM id, so each JVM on the host is toggled separately.
      String debugFileName = new StringBuffer().append(ConfigurationManager.getInstance().getJvmId())
                                               .append("_JE_tac_debug_on").toString();
      trace.log(TraceLevel.VERBOSE, new StringBuffer().append("Checking debug in the directory: ").append(SMARTLINK_LOG_LOCATION_DEFAULT).append(" using filename ").append(debugFileName).toString());
      String home = ConfigurationManager.getInstance().getTacDomainMember().getI3Home();
      // The location is appended directly to the home path with no separator, so the home value
      // must end with one.
      File debugFile = new File(new StringBuffer().append(home).append(SMARTLINK_LOG_LOCATION_DEFAULT).toString() , debugFileName);
      return debugFile.exists();
   }

   // Cached class used as the Trace category, resolved lazily by name.
   static Class configurationTimerTaskClass;
   /**
    * Resolves the class by name; a missing class surfaces as NoClassDefFoundError.
    */
   static Class loadClass(String className) {
       try {
           try {
               return java.lang.Class.forName(className);
           } catch (java.lang.ClassNotFoundException ex) {
               throw new java.lang.NoClassDefFoundError().initCause(ex);
           }
       } catch (Throwable e) {
           throw rethrow(e);
       }
   }

   /** Rethrows the given throwable without declaring it. */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
       // The unchecked cast lets a checked throwable escape without being declared.
       throw (T) t;
   }
}
