/*
 * Reloads subclass state from a single file whenever the file's last-modified time moves past the
 * time of the last load. The file is opened as a stream, wrapped in a reader and handed to the
 * abstract load0(File, Reader) parser, and both are closed afterwards. Adding a listener also
 * registers the object with the shared PersistentObjectMonitor, whose thread calls isChanged() and
 * then onChange(). onChange() reloads and then calls onConfigEvent() on each listener, with the
 * listener list guarded by listenerMutex.
 */
package com.sydalia.javaperf.lib.xml.persistence;

import com.sydalia.javaperf.lib.config.PersistentObjectListenable;
import com.sydalia.javaperf.lib.config.PersistentObjectListener;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class FileBasedPersistentObject implements PersistentObjectListenable {

   /**
    * Last-modified time of the file when it was last read, or 0 when no state is held.
    */
   private long loaded;

   protected FileBasedPersistentObject() {
   }

   protected void lock() throws PersistenceException {
   }

   protected void unlock() throws PersistenceException {
   }

   protected void load() throws PersistenceException {
      try {
         lock();
         load0();
      } finally {
         unlock();
      }
   }

   public boolean isChanged() throws PersistenceException {
      java.io.File file = getFile();
      try {
         if (file == null) {
            return loaded != 0L;
         }
         long modified = file.lastModified();
         // A missing or unreadable file gives 0, so a change is reported only while earlier state
         // is still held.
         if (modified == 0L) {
            return loaded != 0L;
         }
         return modified > loaded;
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      }
   }

   protected void load0() throws PersistenceException {
      java.io.File file = getFile();
      try {
         if (file == null) {
            if (loaded != 0L) {
               loaded = 0L;
               // Unlike the directory variant, this calls reset0() directly, bypassing the lock
               // hooks.
               reset0();
            }
            return;
         }
         long modified = file.lastModified();
         if (modified == 0L && loaded != 0L) {
            loaded = 0L;
            reset0();
         }
         if (modified <= loaded) {
            return;
         }
         // Example: the file stamped 8000 over loaded 6000 sets loaded to 8000, clears state,
         // parses and then adopts.
         loaded = modified;
         reset0();
         load0(file);
         adopt0();
         return;
      } catch (PersistenceException cause) {
         undo0();
         throw cause;
      } catch (Throwable cause) {
         undo0();
         throw new PersistenceException(cause);
      }
   }

   protected abstract java.io.File getFile();

   protected void reset() throws PersistenceException {
      try {
         lock();
         reset0();
      } finally {
         loaded = 0L;
         unlock();
      }
   }

   protected void reset0() {
   }

   protected void load0(java.io.File file) throws PersistenceException {
      InputStream in = null;
      try {
         in = new FileInputStream(file);
         load0(file, in);
      } catch (IOException cause) {
         // Opening failures such as a missing file become PersistenceIOException, so callers can
         // tell I/O failures apart from parse errors.
         throw new PersistenceIOException(cause);
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      } finally {
         // Runs however the parse ends; a close after the reader has already closed the stream has
         // no further effect.
         close(in);
      }
   }

   private void close(InputStream in) {
      if (in != null) {
         try {
            in.close();
         } catch (Throwable ignored) {
            // Close failures go to the ignored() hook, so they never replace an exception already
            // in flight.
            ignored(ignored);
         }
      }
   }

   protected void load0(java.io.File file, InputStream in) throws PersistenceException {
      Reader reader = null;
      try {
         // Decodes with the platform default charset; closing this reader also closes the stream
         // under it.
         reader = new InputStreamReader(in);
         load0(file, reader);
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      } finally {
         close(reader);
      }
   }

   private void close(Reader reader) {
      if (reader != null) {
         try {
            reader.close();
         } catch (Throwable ignored) {
            ignored(ignored);
         }
      }
   }

   /**
    * Subclasses parse the content here; the caller opens and closes the reader.
    */
   protected abstract void load0(java.io.File file, Reader reader) throws PersistenceException;

   protected void adopt0() throws PersistenceException {
   }

   protected void undo0() throws PersistenceException {
   }

   protected void ignored(Throwable ignored) {
   }

   public void addConfigurationListener(PersistentObjectListener listener) {
      synchronized (listenerMutex) {
         if (listeners == null) {
            // The list is created on first use while the mutex is held.
            listeners = new ArrayList();
         }
         listeners.add(listener);
      }
      // Every call registers again, so two listeners put this object on the monitor's list twice.
      PersistentObjectMonitor.getInstance().registerMonitoredObject(this);
   }

   public void onChange() {
      if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
         trace.log(TraceLevel.DEBUG, (new StringBuffer()).append("Handling change to ").append(getFile()).toString());
      }
      try {
         // load() takes the lock hooks again inside this pair, so a subclass lock must allow the
         // same thread to enter twice.
         lock();
         load();
      } finally {
         unlock();
      }
      synchronized (listenerMutex) {
         if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
            trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Notifying listeners of change. Number of listeners:").append(listeners.size()).toString());
         }
         // Listeners are called in the order they were added, and an exception from one is
         // swallowed so the rest still run.
         ListIterator i = listeners.listIterator();
         do {
            if (!i.hasNext()) {
               break;
            }
            PersistentObjectListener listener = (PersistentObjectListener)i.next();
            if (trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC)) {
               trace.log(TraceLevel.DIAGNOSTIC, (new StringBuffer()).append("Notifying ").append(listener).toString());
            }
            try {
               listener.onConfigEvent();
            } catch (Exception exception) { }
         } while (true);
      }
   }

   private Object listenerMutex = new Object();
   private List listeners;
   private static final Trace trace = Trace.getInstance(com.sydalia.javaperf.lib.xml.persistence.FileBasedPersistentObject.class);

}
