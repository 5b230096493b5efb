/*
 * Records one file produced by an extract and whether that file takes part in rollback. Both
 * rollback methods return at once unless the flag is set. rollback has the handler delete files at
 * this file's path for an update event and then restore the backup by name. rollbackRemove deletes
 * the file of the same name under infra/rollback.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.File;

public class ExtractedFile
{
   private File m_file;
   private boolean m_isRollback;

   public ExtractedFile(File file, boolean isRollback)
   {
      m_file = file;
      m_isRollback = isRollback;
   }

   public String getName()
   {
      return m_file.getName();
   }

   public void rollback(FilesHandler handler) throws PssInternalException
   {
      if (! m_isRollback)
      {
         return;
      }
      // The delete runs before the restore, and both happen only for rollback-enabled files.
      handler.deleteFilesBeforeRollback(m_file.getPath(), FileExtractEventType.UPDATE);
      handler.restoreFromBackup(m_file.getName());
   }

   public void rollbackRemove(FilesHandler handler) throws PssInternalException
   {
      if (! m_isRollback)
      {
         return;
      }
      // Only the bare file name is used, so files in different folders that share a name map to
      // the same entry under infra/rollback.
      handler.deleteFile("infra/rollback/" + m_file.getName());
   }

   public String getPath()
   {
      return (m_file.getPath());
   }
}
