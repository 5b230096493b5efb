/*
 * Lazily creates and hands out the single TAC administration object for the JVM. The
 * implementation class name comes from bootstrap properties, with TACManager as the default. The
 * class is instantiated reflectively, initialized with initTACConfig and registered with
 * CommandServer. Any failure is printed and logged, and getTACManager returns whatever the field
 * holds, which is null if creation never got as far as the assignment.
 */
package com.sydalia.javaperf.tac;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.log.CommandServer;
import com.sydalia.javaperf.tac.config.ConfigurationManager;
import com.sydalia.javaperf.tac.interfaces.TACAdminInterface;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

/**
 * Controls the lifecycle of a TACManager object.
 * 
 */
public class TACManagerFactory {

   /** Holds the TACManager for this JVM. */
   private static volatile TACAdminInterface tacManager;

   /** Default TAC Manager implementation. */
   private static final String TAC_MGR_IMPL = "com.sydalia.javaperf.tac.TACManager";

   /** Configuration manager provides convenient access to TAC configuration data. */
   private static ConfigurationManager configManager;

   /** Provides tracing and logging. */
   private static Trace trace = Trace.getInstance(TACManagerFactory.tacManagerFactoryClass == null ? (tacManagerFactoryClass = loadClass("com.sydalia.javaperf.tac.TACManagerFactory")) : TACManagerFactory.tacManagerFactoryClass);

   // Static initializer.
   static {
      // Try to obtain the ConfigurationManager Singleton.
      try {
         // A failure here is logged and leaves configManager null instead of aborting class
         // initialization, so getTACManager stays callable.
         configManager = ConfigurationManager.getInstance();
      } catch (Throwable t) {
         // Ensure that ConfigurationManager object is null here.
         configManager = null;
         trace.log(TraceLevel.ERROR, "Failed to obtain ConfigurationManager instance.", t);
      }
   }

   /**
    * Get a Singleton TACAdminInterface.
    * 
    * @return The TACAdminInterface object, or null if it could not be created.
    */
   public static TACAdminInterface getTACManager() {
      try {
         trace.log(TraceLevel.VERBOSE, "getting TACManager.");

         // Double-checked locking: the volatile field lets the unlocked check skip the lock once
         // an instance exists, and the second check under the class lock keeps two racing threads
         // from each creating one.
         if (tacManager == null) {
            synchronized (tacManagerFactoryClass == null ? (tacManagerFactoryClass = loadClass("com.sydalia.javaperf.tac.TACManagerFactory")) : tacManagerFactoryClass) {
               if (tacManager == null) {
                  trace.log(TraceLevel.VERBOSE, "Creating new TACManager.");
                  
                  ClassLoader myClassLoader = Thread.currentThread().getContextClassLoader();
                  BootstrapProperties bootstrapProperties = BootstrapProperties.getInstance();
                  // Class.forName plus newInstance needs a public no-arg constructor. A class that
                  // does not implement TACAdminInterface fails at the cast and leaves tacManager
                  // null.
                  String tacMgrImpl = bootstrapProperties.getProperty("indepth.j2ee.tac.mgr.impl", TAC_MGR_IMPL);
                  trace.log(TraceLevel.VERBOSE, "Loading TAC Manager " + tacMgrImpl);
                  Class tacMgr = Class.forName(tacMgrImpl);
                  trace.log(TraceLevel.VERBOSE, "Creating new instance of " + tacMgr);
                  Object o = tacMgr.newInstance();
                  trace.log(TraceLevel.VERBOSE, "Casting " + o);
                  // The field is set before initTACConfig and registration, so if either throws,
                  // the instance is kept and later calls return it without initializing again.
                  // Threads reading the field outside the lock can also get it before
                  // initialization finishes.
                  tacManager = (TACAdminInterface) o;
                  trace.log(TraceLevel.VERBOSE, "Initializing " + tacManager);
                  tacManager.initTACConfig();

                  CommandServer.setTacManager(tacManager);
                  
               }
            }
         }
      } catch (Throwable t) {
         t.printStackTrace();
         trace.log(TraceLevel.ERROR, "Error getting TACAdminInterface.", t);
      }

      return tacManager;
   }

    static Class tacManagerFactoryClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static trace initializer and the
     * lock expression can call it without handling a checked exception.
     */
    static Class loadClass(String t0) {
        try {
        	return Class.forName(t0);
        } catch (ClassNotFoundException t1) {
        	throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(t1);
        }
    }

}
