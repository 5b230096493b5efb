package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.infra.harvester.core.HarvesterTransferDataInterface;
import com.sydalia.infra.harvester.core.HarvesterTransferDataSimple;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Encapsulate all files that needs to be collected.
 */
public class DataFiles
{
   //
   // Members.
   //

   private HashSet<DataFile> m_files = new HashSet<DataFile>();
   /**
    * Stays null until setFilters is called; while null, downloadSupportFile transfers every file
    * without filtering.
    */
   private DataFilters m_filters = null;

   //
   // Methods.
   //

   /**
    * Set this files filter.
    * @param filters the filters to set
    */
   public void setFilters(DataFilters filters)
   {
      m_filters = filters;
   }

   /**
    * Append files from the given settings.
    * @param settings the settings.
    * @param mode the mode to gather.
    * @param server the server to gather file for.
    * @param instanceName the name of the precise server instance to collect files from.
    * @throws PssInternalException if there was a problem getting support files.
    */
   public void append(Element settings, Mode mode, Server server, String instanceName) throws PssInternalException
   {
      if (settings == null)
      {
         return;
      }
      // Only the child element named after the mode is read, so fileset lists for other modes in
      // the same settings are ignored.
      Element list = settings.getChild(mode.toString());
      if (list == null)
      {
         return;
      }
      // Only "fileset" children are read; any other child under the mode element is skipped.
      Iterator<?> iter = list.getChildren("fileset").iterator();
      while (iter.hasNext())
      {
         Element currentSet = (Element)iter.next();
         DataFile file = new DataFile(currentSet, server, instanceName);
         // m_files is a HashSet, so a DataFile equal to one already held is not added twice.
         m_files.add(file);
      }
   }

   /**
    * Append the given file to the set of files to collect.
    * @param file the file to append.
    */
   public void append(DataFile file)
   {
      m_files.add(file);
   }

   /**
    * Append the files from the given DataFiles to files of these DataFiles.
    * @param files the files to append.
    */
   public void append(DataFiles files)
   {
      // This reads the other instance's set directly; appending an instance to itself leaves the
      // set unchanged.
      m_files.addAll(files.m_files);
   }

   /**
    * Collect support files from the given server using a Precise Harvester Manager.
    * @param fileName the name of the file.
    * @param server the server to collect files from.
    * @param outputFolder the output folder to collect to.
    * @param manager the harvester manager.
    * @throws PssInternalException when unable to create the folder for the file.
    */
   private void downloadSupportFile(String fileName, Server server, String outputFolder, HarvesterManager manager) throws PssInternalException
   {
      // The remote name is appended as given, so a file name that contains folders recreates those
      // folders under outputFolder.
      String toFile = outputFolder + "/" + fileName;
      // The local folder is created before the filter check, so a filtered-out file can still
      // leave an empty folder behind.
      SupportUtil.createFolderForFile(toFile);
      try
      {
         SupportLogger.finer("handling file (" + fileName + ") on server (" + server.getDbServer().getName() + ")");

         SupportUtil.checkFile(toFile);

         // The filter applies only when at least one non-folder filter exists; with no filters, or
         // none of that kind, every file is transferred.
         if (m_filters != null && m_filters.getFilterSize(false) > 0 && !m_filters.isValidFile(fileName, null, /*folder*/false))
         {
            SupportLogger.fine("filtered file " + fileName + " on server " + server.getDbServer().getName());
            return;
         }

         HarvesterTransferDataInterface data = new HarvesterTransferDataSimple(fileName, "", toFile, /*agent_id*/"");
         // This only queues the transfer; nothing is copied until harvest() runs in
         // downloadSupportFiles.
         manager.addFileTransfer(data);

         SupportLogger.finer("file (" + fileName + ") on server (" + server.getDbServer().getName() + ") done");
      }
      catch (PssInternalException e)
      {
         // A failure on one file is logged and swallowed, so the remaining files are still queued.
         SupportLogger.fine(e, "cannot copy file (" + fileName + ") from server (" + server.getDbServer().getName() + ") to local server on path (" + toFile +")");
      }
   }

   /**
    * Collect support files of type file from the given server.
    * @param files the files to collect.
    * @param server the server to collect files from.
    * @param outputFolder the output folder to collect to.
    * @throws PssInternalException if there was a problem collecting all support files.
    */
   private void downloadSupportFiles(HashSet<String> files, Server server, String outputFolder) throws PssInternalException
   {
      SupportLogger.fine("gathering files to download from" + server.getDbServer().getName());
      // The manager name includes both the server name and its id, which keeps managers for
      // different servers apart.
      HarvesterManager manager = new HarvesterManager("SupportFiles_" + server.getDbServer().getName() + "_" + server.getDbServer().getId(), server.getDbServer());
      manager.setDeleteFiles(false);
      manager.setZipCompressFaster(QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/harvester-compress-faster"));
      // setCheckAllDone(false) and setDeleteFiles(false) together let the harvest go ahead even if
      // some transfers fail.
      manager.setCheckAllDone(false);

      Iterator<String> filesI = files.iterator();
      while (filesI.hasNext())
      {
         String file = filesI.next();
         downloadSupportFile(file, server, outputFolder, manager);
      }

      // The logged duration covers only the harvest, in milliseconds, not the queueing loop above.
      long scriptStartTime = System.currentTimeMillis();
      SupportLogger.fine("start downloading files from " + server.getDbServer().getName());
      manager.harvest();
      SupportLogger.fine("finish downloading files from " + server.getDbServer().getName() + " in " + (System.currentTimeMillis() - scriptStartTime));
   }

   /**
    * Collect the files to given folder as defined above for the given server.
    * @param outputFolder the folder to put all files in.
    * @param server the server to collect files from.
    * @throws PssInternalException if there was a problem collecting support files.
    */
   public void collect(String outputFolder, Server server) throws PssInternalException
   {
      ServerFiles serverFiles = new ServerFiles(server);
      // The server's file list is loaded once and shared by every fileset, so the remote listing
      // is done only once.
      serverFiles.load();

      HashSet<String> allSupportFiles = new HashSet<String>();
      Iterator<DataFile> fileSets = m_files.iterator();
      while (fileSets.hasNext())
      {
         DataFile fileset = fileSets.next();

         HashSet<String> filesetFiles = fileset.collect(serverFiles.getFiles());
         // Names are merged into a set, so a file matched by several filesets is downloaded only
         // once.
         allSupportFiles.addAll(filesetFiles);
      }

      downloadSupportFiles(allSupportFiles, server, outputFolder);
   }

   /**
    * Handle the collection of files on CrossServers.
    * @param allServers a list of all servers. All cross servers must be located inside this list.
    * @param myServer the current server handled. This object must be in the allServers list.
    * @throws PssInternalException if there was a problem gathering support files for cross servers.
    */
   public void handleCrossServers(Collection<ServerHandler> allServers, DbServer myServer) throws PssInternalException
   {
      Iterator<DataFile> files = m_files.iterator();
      while (files.hasNext())
      {
         DataFile file = files.next();
         // A fileset that handleCrossServers reports as handled is removed from this server's set,
         // so it is not collected here as well.
         if (file.handleCrossServers(allServers, myServer))
         {
            // Removing through the iterator avoids a ConcurrentModificationException on m_files.
            files.remove();
         }
      }
   }
}
