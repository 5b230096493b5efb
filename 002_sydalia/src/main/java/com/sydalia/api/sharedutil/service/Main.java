/*
 * Boots a service process: it parses command-line flags, loads the XML configuration, sets up
 * logging and an optional scheduler, then runs one TaskRunner thread per task element and blocks
 * until shutdown. The one instance is kept in mainInstance because the static shutdown and the JVM
 * shutdown hook reach the task list through it. The running flag is shared by the watch loop, the
 * hook and shutdownTasks. initTasks must run before startTasks and the wait loops, since they read
 * threadList.
 */
package com.sydalia.api.sharedutil.service;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.LogThreadGroupExtension;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class Main {
  
  protected static final String FILE_PREFIX = "-F";
  protected static final String DEBUG_PREFIX = "-D";
  protected static final String STAY_UP_PREFIX = "-U";

  protected static final String MAIN_NAME = "Main";
  protected static final String KEY_TASK = "task";
  protected static final String KEY_LOGGING = "logging";
  protected static final String KEY_NAME = "name";
  protected static final String GRACEFUL_SHUTDOWN_TIMEOUT = "graceful-shutdown-timeout";

  protected String confFile;

  protected ArrayList<TaskRunner> threadList;
  protected volatile boolean running;
  protected long gracefulShutdownTimeout;
  protected boolean debug;
  protected boolean stayUp = false;




  protected static Main mainInstance;

  public static void main(String[] args) {
    mainInstance = new Main();
    mainInstance.start(args);
    // In debug mode start returns only after shutdown, and the exit here ends the JVM even if
    // other threads are still running.
    if(mainInstance.debug) {
      System.exit(0);
    }
    
  }

  protected void start(String[] args) {
    
    try {
      // Failures here are ignored and startup continues.
      LogService.updateRegistryLoggers();
    } catch (Exception e) {
    }

    Logger.init();

    setParams(args);

    // Stops before any configuration is read when -F is missing or names a file that does not
    // exist.
    if (!verifier()) {
      return;
    }

    Conf conf = null;
    Conf loggerConf = null;

    try {
      conf = ConfFactory.createXMLConf(confFile);
      String outputFile = conf.getString("output-file",null);
      if(outputFile != null) {
        ProductJavaLog.setOutLogPath(outputFile);
      }
      
      loggerConf = conf.getConf(KEY_LOGGING);
      // A failure loading the file or its logging section ends start with a stack trace, and no
      // tasks are created.
      Logger.init(loggerConf);
    }
    catch (Exception ex) {
      System.err.println("Fatal error has occurred. Program will exit !!");
      ex.printStackTrace();
      return;
    }

    String jvmStartAnnounce = conf.getString("jvm-start-announce","Process has started.");
    JvmUtil.announceJVMUp(jvmStartAnnounce);

    Logger.trace(Logger.CONFIG, new StringBuffer().append(jvmStartAnnounce).
                                                   append (" started successfully. ").
                                                   append("(Locale: ").append(Locale.getDefault()).append(").")
                                                   .toString());
    
    // Zero is later passed to Thread.join, which then waits without limit for each task to stop.
    gracefulShutdownTimeout = conf.getLong(GRACEFUL_SHUTDOWN_TIMEOUT, 0L);

    String schedulerProductCode = conf.getString("scheduler-product-code", null);

    if (schedulerProductCode != null) {
		  SchedulerManager.startScheduler(schedulerProductCode);
    }
    
    String context = loggerConf.getString("context");

    String productCode = loggerConf.getString("product-code");
    String installationCode = loggerConf.getString("installation-code");
    String instanceName = loggerConf.getString("instance-name", null);
    String technologyCode = loggerConf.getString("technology-code");

    // An empty instance-name is passed as null; every task thread is created in this group.
    ThreadGroup threadGroup = new LogThreadGroupExtension(context, productCode, installationCode, "".equals(instanceName)?null:instanceName, technologyCode);


    initTasks(conf, threadGroup);

    startTasks();
    

    // In debug mode running is never set to true, so the shutdown hook does nothing and only ENTER
    // stops the service.
    if(debug) {
      waitToBeKilledDebug();
    }
    else {
      waitToBeKilled();
    }
  }

  protected void waitToBeKilledDebug() {
    System.out.println("Service is running in a debug mode,\npress ENTER to shutdown service properly.");
    int key = 0;
    // Byte 10 is the newline code, so pressing ENTER ends the loop; read errors are ignored and
    // reading repeats.
    while(key != 10) {
      try {
        key = System.in.read();
      }
      catch (Exception ex) {
      }
    }
    shutdown();
  }

  protected void waitToBeKilled() {
    boolean debug_shutdown = false;
    // wait for hook

    running = true;
    while (running) {
      try {
        Thread.sleep(500L);

        // here we stop all the app if we didn't activate the "stay-up" option
        // and one thread has exited unexpectedly

        if (!stayUp) {
          try {
            TaskRunner t;
            // Without -U, the first dead task thread found stops all tasks and exits the process.
            // The running check and the IndexOutOfBoundsException catch cover waitToThreads
            // removing entries from threadList on another thread during the scan.
            for (int i = 0; (running) && (i < threadList.size()); i++) {
              t = threadList.get(i);
              if (!t.isAlive()) {
                shutdown();
                System.exit(0);
              }
            }
          }
          catch (IndexOutOfBoundsException ex) {
          }
        }

        if (debug_shutdown) {
          shutdown();
        }
      } catch (InterruptedException ex) {}
    }
  }

  protected void initTasks(Conf conf, ThreadGroup threadGroup) {
    
    threadList = new ArrayList<TaskRunner>();

    Conf taskConf = null;
    TaskRunner tt = null;
    String name = null;

    Iterator<Conf> iterator = conf.getConfs(KEY_TASK);
    while (iterator.hasNext()) {
      taskConf = iterator.next();

      // A task with no name takes the current thread's name, so several unnamed tasks share one
      // name.
      name = taskConf.getString(KEY_NAME, Thread.currentThread().getName());
      
      tt = new TaskRunner(threadGroup, taskConf, name);
      
      threadList.add(tt);
    }


    setShutdownHook();

  }

  protected void setShutdownHook() {
    try {
      Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
        public void run() {
          // Acts only while running is true, so it does nothing once shutdownTasks has cleared the
          // flag, as when shutdown itself calls System.exit.
          if (running) {
            Logger.trace(Logger.FINE, "Shutdown hook activated");
            shutdown();
          }
        }
      }));
    } catch (Throwable tt) {}
  }

  protected void startTasks() {
    int size = threadList.size();
    
    
    TaskRunner runner = null;

    for (int i = 0; i < size; i++) {
      runner = threadList.get(i);
      runner.start();
    }
  }

  protected String cutParam(String param) {
    return param.substring(2);
  }

  /**
   * Flags match by prefix: -F/opt/svc/conf.xml sets confFile to /opt/svc/conf.xml, and any
   * argument starting with -D or -U sets its flag.
   */
  protected void setParams(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith(FILE_PREFIX)) {
        confFile = cutParam(args[i]);
      }
      if (args[i].startsWith(DEBUG_PREFIX)) {
        debug = true;
      }
      if (args[i].startsWith(STAY_UP_PREFIX)) {
        stayUp = true;
      }
    }
  }

  protected boolean verifier() {
    if (confFile == null) {
      System.err.println("Fatal Error: Configuration file was not set. program will exit !!");
      return false;
    }

    File tempConf = new File(confFile);
    if (!tempConf.exists()) {
      System.err.println(new StringBuffer().append("Configuration file: ").
                         append(tempConf.getAbsolutePath()).
                         append(" was not found. program will exit.")
                         .toString());
      return false;
    }
    return true;
  }

  /**
   * Needs main to have set mainInstance. If a task is still alive after its join, the process
   * exits at once; in debug mode it also exits after a clean stop.
   */
  public static void shutdown() {

    String shutdownMesssage = "Shutting down service....";
    System.out.println(shutdownMesssage);
    Logger.trace(Logger.CONFIG, shutdownMesssage);

    boolean shutdownSuccess = false;

    shutdownSuccess = mainInstance.shutdownTasks();

    if (shutdownSuccess) {
      Logger.fine("Graceful shutdown completed.");
    }
    else {
      Logger.trace(Logger.CONFIG, "Graceful shutdown failed. Acting on force shutdown.");
      System.exit(0);
    }
    if(mainInstance.debug) {
      System.exit(0);
    }
  }

  protected boolean shutdownTasks() {
    // Cleared first so the watch loop and the shutdown hook stop calling shutdown.
    running = false;

    TaskRunner runner = null;

    boolean shutdownSuccess = false;
    for (Iterator<TaskRunner> it = threadList.iterator(); it.hasNext(); ) {
      runner = it.next();
      try {
        runner.shutdown();
      }
      catch (Exception ex) {
        // A task whose shutdown throws is dropped from the list, so waitToThreads neither
        // interrupts nor joins it.
        Logger.warning("9010012",
            runner.getName(), ex);
        runner = null;
        it.remove();
      }
    }

    shutdownSuccess = waitToThreads();
    return shutdownSuccess;
  }

  protected boolean waitToThreads() {
    
    TaskRunner runner = null;
    String name = null;

    
    boolean shutdownSuccess = true;

    int size = threadList.size();
    for (int i = 0; i < size; i++) {
      // Always takes the head, so the list is empty after size passes; tasks are numbered in list
      // order for the log.
      runner = threadList.remove(0);
      // Interrupts and joins once, waiting up to the timeout; a task still alive afterwards marks
      // the shutdown as failed.
      if ((runner != null) && (runner.isAlive()))
        try {
          name = runner.getName();
          runner.interrupt();
          runner.join(gracefulShutdownTimeout);
          if (runner.isAlive()) {
            shutdownSuccess = false;
          }
        } catch (InterruptedException ex) {
          // An interrupt of the thread doing the shutdown counts as failure, and the remaining
          // tasks are still joined.
          shutdownSuccess = false;
          Logger.trace(Logger.WARNING, new StringBuffer().append("Task number ")
                                       .append(i + 1)
                                       .append(", ")
                                       .append(name)
                                       .append(" shutdown failed.")
                                       .toString());
        }
      Logger.trace(Logger.FINE, new StringBuffer().append("Task number ")
                                .append(i + 1)
                                .append(", ")
                                .append(name)
                                .append(" was shutdown successfully.")
                                .toString());
    }
    threadList.clear();

    return shutdownSuccess;
  }
}
