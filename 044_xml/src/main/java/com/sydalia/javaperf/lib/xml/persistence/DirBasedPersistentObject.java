/*
 * Watches a directory's last-modified time and, when it moves past the time of the last load,
 * clears subclass state and feeds every entry name in the directory to a per-entry hook. load()
 * wraps load0() in the lock()/unlock() hooks, and load0() runs reset0(), the directory walk and
 * then adopt0(), calling undo0() if any step throws. The field loaded holds the timestamp that
 * started the last load pass, with 0 meaning nothing is loaded, and isChanged() compares against
 * it without loading anything. As shown, getDir() returns null, so nothing loads until a subclass
 * overrides it.
 */
package com.sydalia.javaperf.lib.xml.persistence;

public abstract class DirBasedPersistentObject {

   /**
    * Last-modified time of the directory when it was last read, or 0 when no state is held.
    */
   private long loaded;

   protected DirBasedPersistentObject() {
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
      java.io.File dir = getDir();
      try {
         if (dir == null) {
            // With no directory configured, a change is reported only while state from an earlier
            // load is still held.
            return loaded != 0L;
         }
         long modified = dir.lastModified();
         // File.lastModified() returns 0 when the directory is missing or cannot be read; that is
         // treated like a missing directory.
         if (modified == 0L) {
            return loaded != 0L;
         }
         // Example: loaded 3000 and modified 5000 gives true; a timestamp equal to loaded gives
         // false.
         return modified > loaded;
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      }
   }

   protected void load0() throws PersistenceException {
      try {
         java.io.File dir = getDir();
         if (dir == null) {
            // State from an earlier load is dropped through reset(), which runs the lock hooks
            // again inside load()'s own lock.
            if (loaded != 0L) {
               loaded = 0L;
               reset();
            }
            return;
         }
         long modified = dir.lastModified();
         // The directory has gone, so old state is dropped; with modified at 0 the check below
         // then returns without loading.
         if (modified == 0L && loaded != 0L) {
            loaded = 0L;
            reset();
         }
         if (modified <= loaded) {
            return;
         }
         // The stamp is recorded before reading, so it stays set even if the read below fails.
         // Example: modified 5000 over loaded 3000 sets loaded to 5000, then clears, reads and
         // adopts.
         loaded = modified;
         reset0();
         load0(dir);
         adopt0();
         return;
      } catch (PersistenceException cause) {
         // undo0() lets a subclass discard whatever a failed pass built before the failure is
         // passed on.
         undo0();
         throw cause;
      } catch (Throwable cause) {
         undo0();
         throw new PersistenceException(cause);
      }
   }

   protected java.io.File getDir() {
      return null;
   }

   protected void reset() throws PersistenceException {
      try {
         lock();
         reset0();
      } finally {
         // Cleared in finally, so the next load0() reloads even if lock() or reset0() threw.
         loaded = 0L;
         unlock();
      }
   }

   protected void reset0() {
   }

   protected void load0(java.io.File dir) throws PersistenceException {
      try {
         // File.list() returns null when the path is not a directory or cannot be read; the next
         // method treats that as zero entries.
         String files[] = dir.list();
         load0(dir, files);
         return;
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      }
   }

   protected void load0(java.io.File dir, String files[]) throws PersistenceException {
      try {
         int fileCount = files != null ? files.length : 0;
         for (int ifile = 0; ifile < fileCount; ifile++) {
            // Each entry name is passed along with its directory; the default per-entry hook does
            // nothing.
            load0(dir, files[ifile]);
         }

         return;
      } catch (PersistenceException cause) {
         throw cause;
      } catch (Throwable cause) {
         throw new PersistenceException(cause);
      }
   }

   protected void load0(java.io.File dir, String file) throws PersistenceException {
   }

   protected void adopt0() throws PersistenceException {
   }

   protected void undo0() throws PersistenceException {
   }
}
