/*
 * Process-wide singleton that polls registered file-backed objects on one daemon thread, started
 * on the first registration. Every frequency milliseconds the thread walks the list under its
 * lock, asks each object isChanged(), and calls onChange() for those that report true. Exceptions
 * from either call are logged at DEBUG and the walk moves on. Because reloads and listener calls
 * run while the list lock is held, registrations from other threads wait until the pass ends.
 */
package com.sydalia.javaperf.lib.xml.persistence;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PersistentObjectMonitor {

   private PersistentObjectMonitor() {
      monitoredObjects = new ArrayList();
      // Polling interval in milliseconds: one check pass every ten seconds.
      frequency = 10000L;
   }

   public static PersistentObjectMonitor getInstance() {
      return instance;
   }

   public void registerMonitoredObject(FileBasedPersistentObject objectToMonitor) {
      synchronized (monitoredObjects) {
         // The check runs under the list lock, so at most one polling thread is ever started.
         if (runnable == null) {
            if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
               trace.log(TraceLevel.DEBUG, "Starting PersistentObjectMonitor.");
            }
            runnable = new PersistentObjectMonitorRunnable();
            Thread t = new Thread(runnable);
            // A daemon thread, so the endless poll does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
         }
         monitoredObjects.add(objectToMonitor);
      }
   }

   private static final Trace trace = Trace.getInstance(com.sydalia.javaperf.lib.xml.persistence.PersistentObjectMonitor.class);
   private static PersistentObjectMonitor instance = new PersistentObjectMonitor();
   private PersistentObjectMonitorRunnable runnable;
   private List monitoredObjects;
   private long frequency;

   private class PersistentObjectMonitorRunnable
      implements Runnable {
      public void run() {
         do {
            try {
               // An interrupt only cuts the sleep short; the loop goes on to a check and never
               // exits.
               Thread.sleep(frequency);
            } catch (InterruptedException ignored) {
               ;
            }
            synchronized (monitoredObjects) {
               if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                  trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("PersistentObjectMonitor checking for changes. Number of objects to check:").append(monitoredObjects.size()).toString());
               }
               ListIterator i = monitoredObjects.listIterator();
               do {
                  if (!i.hasNext()) {
                     break;
                  }
                  FileBasedPersistentObject o = (FileBasedPersistentObject)i.next();
                  try {
                     // After onChange() reloads, the object's stored stamp matches the file, so it
                     // reports false until the file changes again.
                     if (o.isChanged()) {
                        if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
                           trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Object changed: ").append(o).toString());
                        }
                        try {
                           o.onChange();
                        } catch (Exception cause) {
                           if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                              trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Unable to notify ").append(o).append(" of changes.").
                                      toString(), cause);
                           }
                        }
                     }
                  } catch (Exception cause) {
                     if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
                        trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Unable to check ").append(o).append(" for changes.").
                                toString(), cause);
                     }
                  }
                } while (true);
            }
         } while (true);
      }
   }

}
