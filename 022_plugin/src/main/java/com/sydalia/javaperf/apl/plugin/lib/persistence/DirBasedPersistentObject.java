/*
 * Loads persisted state from a directory, whose handle comes from getDir. Reloading is triggered
 * through the parent class, which calls load(FileHandle). Here that method lists the directory and
 * hands each entry name to load(dir, file), which subclasses override. Failures other than
 * PersistenceException are wrapped.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

import com.sydalia.javaperf.lib.io.FileHandle;

import java.io.IOException;

public abstract class DirBasedPersistentObject extends DirOrFileBasedPersistentObject {
	   
   protected DirBasedPersistentObject() {
   }

   protected FileHandle getFileHandle() { 
      return getDir() ; 
   }
   
   protected abstract FileHandle getDir() ;
   
   protected void load(FileHandle dir) throws PersistenceException {
      try {
         String files[] = dir.list() ;
         load(dir, files) ;
      }
      catch(PersistenceException e) {
         throw e ;
      }
      catch(IOException e) {
         throw new PersistenceIOException(e) ;
      }
      catch (Throwable e) {
         throw new PersistenceException(e) ;
      }
   }
   
   protected void load(FileHandle dir, String files[]) throws IOException {
      // A null listing is treated as an empty directory, so no entry is loaded.
      int fileCount = files != null ? files.length : 0 ;
      for(int ifile = 0 ; ifile < fileCount ; ifile++) {
         load(dir, files[ifile]) ;
      }
   }
   
   protected void load(FileHandle dir, String file) throws IOException {
   }
   
}
