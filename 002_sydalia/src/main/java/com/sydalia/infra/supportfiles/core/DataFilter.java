package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;

import org.jdom.Element;

/**
 * A filter that decides which collected files are kept. A filter applies either to the listed
 * files or to the files found in collected folders (the logs).
 */
public abstract class DataFilter
{
   /**
    * The server whose files are filtered.
    */
   protected Server m_server;

   /**
    * True for filters of files found in folders, false for listed files; defaults to false.
    */
   private boolean m_folder;

   public void setServer(Server server)
   {
      m_server = server;
   }

   public void setFolder(boolean folder)
   {
      m_folder = folder;
   }

   public boolean isFolder()
   {
      return m_folder;
   }

   /**
    * Set the parameters of this filter from its settings.
    */
   public abstract void setParameters(Element paramsElement) throws PssInternalException;

   /**
    * @param file the information about the file, or null to have the filter fetch it.
    * @return true if the file is kept.
    */
   public abstract boolean isValidFile(String fileName, FileInfo file) throws PssInternalException;
}
