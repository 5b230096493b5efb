package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashMap;

/**
 * Reads the details of files on the servers of one agent reply, with one files handler a server.
 */
public class ServersFiles
{
   /**
    * Keyed by server id so several files on one server share one handler. A plain HashMap, so an
    * instance is not for concurrent use.
    */
   private HashMap<Integer, FilesHandler> m_handlers = new HashMap<Integer, FilesHandler>();

   /**
    * @return the file's details; a file that does not exist has a FileInfo that says so
    */
   public FileInfo getFileInfo(DbServer server, String file) throws PssInternalException
   {
      // The id is read twice; both reads must give the same key for the handler to be reused.
      FilesHandler handler = m_handlers.get(server.getId());
      if (handler == null)
      {
         handler = new FilesHandler(server);
         m_handlers.put(server.getId(), handler);
      }
      return handler.getFileInfo(file, false);
   }
}
