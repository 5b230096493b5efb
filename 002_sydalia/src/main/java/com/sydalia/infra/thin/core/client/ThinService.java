/*
 * Process entry point that starts worker threads whose class names come from files and stops them
 * at JVM shutdown. main sets the folder system property to the current folder, sets up logging and
 * runs doWork. doWork redirects output to logs, registers a ThinServiceStop shutdown hook, starts
 * one thread per class name found in ./infra/deploy and announces the JVM as up. Each worker class
 * is loaded through its own ThinServiceClassLoader. Workers implementing InterfaceThinServiceStop
 * are remembered, so shutAll can call stop on each before announcing the JVM as down.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.shared.util.agents.JvmUtil;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.logger.LogContext;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.logger.ProductJavaLog;
import com.sydalia.shared.util.thin.InterfaceThinServiceStop;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * this is a entry point for starting agents
 */
public class ThinService {

  private final static String MY_AGENT_NAME = "Precise Deploy";
  
  private static volatile ThinService m_instance;
  private static Logger m_logger;

  private boolean m_shut = false;
  private LinkedList<InterfaceThinServiceStop> m_stoppers = new LinkedList<InterfaceThinServiceStop>();

  private static Class classThinService;
  private static Class classInterfaceThinServiceStop;


  /**
   * Setting PROPERTY_FOLDER lets a ThinProducer built by a worker with a null folder use the
   * current folder. Any failure in doWork is logged and ends the process with exit code -1.
   */
  public static void main(String[] args) {
    System.setProperty(ThinProducer.PROPERTY_FOLDER, EnhancedFile.getCurrentFolder());

    LogContext.bindDefaultLogContext("infra.deploy", "IN", "INBA", null, null);
    Class clazz;
    if (classThinService == null) {
      // The array component type of an empty ThinService array is ThinService.class; it is cached
      // in a static field.
      classThinService = (new ThinService[0]).getClass().getComponentType();
    }
    clazz = classThinService;
    m_logger = LogService.loadLogger(clazz.getName(), null, "IN", "INBA", null, null, false, null);
    try {
      m_instance = new ThinService();
      m_instance.doWork();
    } catch (Throwable e) {
      m_logger.severe("1000069", "unable to start", null, e);
      System.exit(-1);
    }
  }


  private void doWork() throws PssInternalException {
    new File("logs").mkdir();
    ProductJavaLog.setOutLogPath("logs/infra.deploy.out");

    // The hook is registered before any thread starts, so every worker started below is covered at
    // shutdown.
    Runtime.getRuntime().addShutdownHook(new ThinServiceStop());
    startThreads();
    JvmUtil.announceJVMUp(MY_AGENT_NAME);
  }


  private void startThreads() throws PssInternalException {
    // Each regular file holds one class name, trimmed; subdirectories are skipped, and a missing
    // folder (listFiles returns null) starts nothing.
    File[] files = (new File("./infra/deploy")).listFiles();
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (!file.isFile()) continue;

      String data = (new EnhancedFile(file)).getAllData().trim();
      startThread(data);
    }
  }


  /**
   * A failure to start one worker is logged and does not stop the loop over the remaining files.
   */
  private void startThread(String className) {
    try {
      startThreadWorker(className);
      m_logger.info("1000067", "thread stared", new Object[]{className});
    } catch (Throwable e) {
      m_logger.severe("1000068", "unable to start thread", new Object[]{className}, e);
    }
  }


  private void startThreadWorker(String className) throws PssInternalException {
    Object object;
    // Each worker gets its own class loader, so com.sydalia classes are loaded separately for
    // every worker.
    ThinServiceClassLoader classLoader = new ThinServiceClassLoader(false);
    
    Class clazz;
    if (classInterfaceThinServiceStop == null) {
      classInterfaceThinServiceStop = (new InterfaceThinServiceStop[0]).getClass().getComponentType();
    }
    clazz = classInterfaceThinServiceStop;
    
    // The stop interface is left to the parent loader so that the worker and the instanceof check
    // below see the same interface class; otherwise the worker would implement a separately loaded
    // copy and never be registered as a stopper.
    classLoader.addIgnoreClass(clazz.getName());
    try {
      Class myClass = classLoader.loadClass(className);
      // The class needs an accessible no-argument constructor, and the cast below requires
      // Runnable; a ClassCastException there is caught and logged by startThread.
      object = myClass.newInstance();
    } catch (Exception e) {
      throw new InfraException(e, "error creating worker " + className);
    }
    Runnable runnable = (Runnable) object;
    Thread thread = new Thread(runnable);
    thread.start();
    // The thread is already running when its stopper is registered.
    if (runnable instanceof InterfaceThinServiceStop) {
      InterfaceThinServiceStop stopper = (InterfaceThinServiceStop) runnable;
      m_stoppers.add(stopper);
    }
  }



  /**
   * shutdown all agents
   */
  static public synchronized void shut() {
    m_instance.shutAll();
  }


  private void shutAll() {
    // The flag makes repeated calls no-ops. Stoppers are stopped in start order, and an exception
    // from one is logged while the rest still run.
    if (m_shut) return;
    m_shut = true;
    for (Iterator<InterfaceThinServiceStop> iterator = m_stoppers.iterator(); iterator.hasNext();) {
      InterfaceThinServiceStop stopper = iterator.next();
      try {
        m_logger.info("1000065", "thread stopping", new Object[]{stopper.getClass().getName()});
        stopper.stop();
      } catch (Exception e) {
        m_logger.warning("1000066", "unable to start thread", new Object[]{stopper.getClass().getName()}, e);
      }
    }
    JvmUtil.announceJVMDown(MY_AGENT_NAME);
  }

}
