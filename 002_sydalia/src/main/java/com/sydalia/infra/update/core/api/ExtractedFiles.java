package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Files extracted during an update, kept in extraction order for rollback or for cleaning up
 * backups.
 */
public class ExtractedFiles extends LinkedList<ExtractedFile>
{
   public void add(TransferredFile file, boolean rollbackSupport)
   throws PssInternalException
   {
      // ensure not already extracted
      verifyNotExtractedTwice(file, rollbackSupport);

      // Add files
      List<File> files = file.getExtractedFiles();
      for (File extracted : files)
      {
         add(new ExtractedFile(extracted, rollbackSupport));
      }
   }

   private void verifyNotExtractedTwice(TransferredFile file,
           boolean rollbackSupport) throws PssInternalException
   {

      // ok if not for rollback
      if (! rollbackSupport)
      {
         // Without rollback there is only one backup to lose, so repeats are allowed.
         return;
      }

      // verify not already extracted
      for (ExtractedFile extractedFile : this)
      {
         for (File extracted : file.getExtractedFiles())
         {
            // same extract twice? not ok
            if (extractedFile.getName().equals(extracted.getName()))
            {
               InfraException e = new InfraException(null, "cannot extract twice for rollback");
               e.setErrorNumber(21343);
               e.setParameter("file", file.getFileName());
               throw (e);
            }
         }
      }
   }

   /**
    * after update failed, restore all extract files to their original form
    * @throws PssInternalException
    */
   public void rollback(DbServer dbServer) throws PssInternalException
   {
      FilesHandler handler = new FilesHandler(dbServer);
      for(ExtractedFile extractedFile : this)
      {
         extractedFile.rollback(handler);
      }
   }

   /**
    * after succesful update, delete from infra/rollback the files
    * that were extracted and which we're not going to restore any more
    * @param dbServer
    * @throws PssInternalException
    */
   public void packagesRollbackRemove(DbServer dbServer)
   throws PssInternalException
   {
      FilesHandler handler = new FilesHandler(dbServer);
      // An explicit iterator is used so each entry can be removed while iterating; on success the
      // list ends up empty.
      Iterator<ExtractedFile> files = iterator();
      while (files.hasNext())
      {
         ExtractedFile file = files.next();
         file.rollbackRemove(handler);
         files.remove();
      }
   }
   
   public String getAddtionalForLog() throws PssInternalException
   {
      String files = "";
      for (ExtractedFile extractedFile: this)
      {
         // Each path is on its own indented line, for example "   a/b.jar\n"; an empty list gives
         // "".
         files += "   " + extractedFile.getPath() + "\n";
      }
      return files;
   }

}
