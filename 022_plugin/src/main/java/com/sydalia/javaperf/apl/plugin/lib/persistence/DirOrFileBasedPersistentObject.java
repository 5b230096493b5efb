/*
 * Reloads persisted state only when its file or directory has changed, tracking the last loaded
 * modification time in loaded. load(boolean) runs between the lock and unlock hooks, which do
 * nothing here. It asks the subclass for the handle and then calls the subclass load(FileHandle),
 * passing null to clear state once the handle goes away.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

public abstract class DirOrFileBasedPersistentObject {

   protected DirOrFileBasedPersistentObject() {
   }
   
   protected void lock() throws PersistenceException {
   }

   protected void unlock() throws PersistenceException {
   }

   protected void load() throws PersistenceException {
      load(false) ;
   }
   
   /**
    * Modification time of the version last loaded; 0 means nothing is loaded.
    */
   private long loaded ;
   
   protected void load(boolean reload) throws PersistenceException {
      try {
         lock() ;
         FileHandle fileHandle = getFileHandle() ;
         if(fileHandle == null) {
            if(loaded != 0) {
               loaded = 0 ;
               load(null) ;
            }
            return ;
         }
         long modified = fileHandle.getLastModified() ;
         if(modified == 0) {
            if(loaded != 0) {
               loaded = 0 ;
               load(null) ;
            }
         }
         // Example: with loaded 1000, a file time of 1000 is skipped and a time of 1500 is loaded,
         // after which loaded becomes 1500.
         if(modified <= loaded && reload == false) {
            return ;
         }
         loaded = modified ;
         load(fileHandle) ;
      }
      finally {
         // Runs in finally so the lock hook is always paired, even when loading throws.
         unlock() ;
      }
   }
   
   protected abstract FileHandle getFileHandle() throws PersistenceException ;
   
   protected abstract void load(FileHandle fileHandle) throws PersistenceException ;
   
   protected void ignored(Throwable t) {
      Trace.getInstance(getClass()).log(TraceLevel.DEBUG, this, "ignored", t) ;
   }

}
