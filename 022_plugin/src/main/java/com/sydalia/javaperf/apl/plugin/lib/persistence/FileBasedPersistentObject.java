/*
 * Reads a file-based persistent object as characters. load(FileHandle) opens an input stream and
 * wraps it in an InputStreamReader, then passes the reader to load(fileHandle, reader), which
 * subclasses override. Both stream and reader are closed afterwards, and close failures are only
 * logged through ignored. A null handle passes a null stream and a null reader down.
 */
package com.sydalia.javaperf.apl.plugin.lib.persistence;

import com.sydalia.javaperf.lib.io.FileHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class FileBasedPersistentObject extends DirOrFileBasedPersistentObject {

   protected FileBasedPersistentObject() {
   }

   protected void load(FileHandle fileHandle) throws PersistenceException {
      InputStream in = null ;
      try {
         if(fileHandle != null) {
            in = fileHandle.createInputStream() ;
         }
         load(fileHandle, in) ;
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
      finally {
         // Closing in finally releases the stream even when loading throws; close swallows its own
         // failure so it cannot hide the original error.
         close(in) ;
      }
   }
   
   protected final void close(InputStream in) {
      if(in != null) {
         try {
            in.close() ;
         }
         catch (Throwable cause) {
            ignored(cause) ;
         }
      }
   }
   
   protected void load(FileHandle fileHandle, InputStream in) throws IOException {
      Reader reader = null ;
      try {
         // InputStreamReader decodes with the platform default charset.
         reader = in == null ? null : new InputStreamReader(in) ;
         load(fileHandle, reader) ;
      }
      finally {
         close(reader) ;
      }
   }
   
   private void close(Reader reader) {
      if(reader != null) {
         try {
            reader.close() ;
         }
         catch (Throwable cause) {
            ignored(cause) ;
         }
      }
   }
   
   protected void load(FileHandle fileHandle, Reader reader) throws IOException {
   }

}
