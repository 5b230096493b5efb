package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.harvester.core.HarvesterManager;
import com.sydalia.infra.harvester.core.HarvesterTransferDataInterface;
import com.sydalia.infra.harvester.core.HarvesterTransferDataSimple;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Gather logs for a server according to the given DataLogs.
 */
public class DataLogs
{
   //
   // Members.
   //

   /**
    * A Hashtable of a key to a log.
    */
   private Hashtable<String, DataLog> m_logs = new Hashtable<String, DataLog>();
   /**
    * When null, every listed log is collected without filtering.
    */
   private DataFilters m_filters = null;

   private static final String PREV_FILE_SUFFIX = ".prev";

   //
   // Methods.
   //

   /**
    * Set this logs filter.
    * @param filters the filters to set
    */
   public void setFilters(DataFilters filters)
   {
      m_filters = filters;
   }

   /**
    * Create a DataLogs object based on the given settings.
    * @param settings the settings for this DataLogs object.
    * @param mode the mode to gather.
    * @param server the server to gather log file for.
    * @throws PssInternalException if there was a problem getting support files.
    */
   public void append(Element settings, Mode mode, Server server) throws PssInternalException
   {
      if (settings == null)
      {
         return;
      }
      Element list = settings.getChild(mode.toString());
      if (list == null)
      {
         return;
      }
      // Every child of the mode element is treated as a log entry; a later entry with the same tag
      // replaces an earlier one.
      Iterator<?> iter = list.getChildren().iterator();
      while (iter.hasNext())
      {
         Element currentSet = (Element)iter.next();
         DataLog log = new DataLog(currentSet);
         m_logs.put(log.getId(), log);
      }
   }

   /**
    * Add logs of given DataLogs.
    * @param logs the DataLogs to get the logs info from.
    */
   public void append(DataLogs logs)
   {
      SupportUtil.addHashtable(m_logs, logs.m_logs);
   }

   /**
    * Collect the file.
    * @param serverFolder the folder on the server of this file.
    * @param outputFolder the output folder to collect to.
    * @param server the server to collect logs from.
    * @param localName the local name of the file.
    * @param remoteName the remote name of the file.
    * @param skipAmount the amount to skip
    * @param fileInfo the file information about the remote file.
    * @param manager the harvester manager to add the file to it.
    * @throws PssInternalException if there was a problem collecting this file.
    */
   private void collectFile(String serverFolder, String outputFolder, Server server, String localName, String remoteName, long skipAmount, FileInfo fileInfo, HarvesterManager manager) throws PssInternalException
   {
      // skipAmount and fileInfo are not used here; the whole file is transferred and trimmed later
      // in createLogFile.
      String remotePath = serverFolder + "/" + remoteName;
      String localPath = outputFolder + "/" + localName;
      try
      {
         SupportUtil.checkFile(localPath);
      }
      catch (PssInternalException e)
      {
         SupportLogger.fine(e, "cannot copy file (" + remotePath + ") from server (" + server.getDbServer().getName() + ") to local server on path (" + localPath +")");
         return;
      }
      HarvesterTransferDataInterface data = new HarvesterTransferDataSimple(remotePath, "", localPath, /*agent_id*/"");
      manager.addFileTransfer(data);
   }

   /**
    * Get the size of the given log.
    * @param logName the name of the log.
    * @return the size of the log, or of the default entry if the log has none.
    * @throws PssInternalException if there was a problem getting the log size.
    */
   private long getLogSize(String logName) throws PssInternalException
   {
      DataLog log = m_logs.get(logName);
      if (log == null)
      {
         // A log with no entry of its own falls back to "default"; without that entry, collection
         // fails for the whole server.
         log = m_logs.get("default");
         if (log == null)
         {
            throw new InfraException(null, "missing default entry for logs");
         }
      }
      return log.getSize();
   }

   /**
    * Collect the file.
    * @param serverFolder the folder on the server of this file.
    * @param outputFolder the output folder to collect to.
    * @param server the server to collect logs from.
    * @param fileInfo information about this file.
    * @param serverFiles the files on the server.
    * @param manager the harvester manager to add the file to it.
    * @throws PssInternalException if there was a problem collecting this file.
    */
   private void collectFile(String serverFolder, String outputFolder, Server server, FileInfo fileInfo, Map<String, FileInfo> serverFiles, HarvesterManager manager) throws PssInternalException
   {
      if (fileInfo.getIsPipe())
      {
         return;
      }

      if (fileInfo.isDirectory())
      {
         // we recurseively collect files
         collect(serverFolder + "/" + fileInfo.getName(), outputFolder + "/" + fileInfo.getName(), server, manager);
         return;
      }

      String logName = fileInfo.getName();

      if (!checkLogFileName(logName))
      {
         return;
      }

      long size = getLogSize(logName);
      // A negative value means the log is shorter than its tail; for example, a 300-byte log with
      // a 1000-byte tail still needs 700 bytes from the .prev file.
      long skipSize = fileInfo.getSize() - size;
      if (skipSize < 0)
      {
         // This queues the .prev file while the main log is still being processed; the byte counts
         // are recomputed on the local copies in createLogFile.
         getLogPrevFile(serverFolder, outputFolder, server, logName, -skipSize, serverFiles, manager);
         skipSize = 0;
      }
      collectFile(serverFolder, outputFolder, server, logName, logName, skipSize, fileInfo, manager);
   }

   /**
    * We check if a .prev file exists that matches to our log file. This means that the log file has just been rolledover. so take
    * enough bytes from the prev file.
    *
    * @param serverFolder the folder on the server of this file.
    * @param outputFolder the output folder to collect to.
    * @param server the server to collect logs from.
    * @param name the name of the log file.
    * @param getSize the rest of the size to get from the .prev file.
    * @param serverFiles the support files on the server.
    * @param manager the harvester manager to add the file to it.
    * @throws PssInternalException if there was a problem collecting this file.
    */
   private void getLogPrevFile(String serverFolder, String outputFolder, Server server, String name, long getSize, Map<String, FileInfo> serverFiles, HarvesterManager manager) throws PssInternalException
   {
      String logName = name + PREV_FILE_SUFFIX;
      FileInfo fileInfo = serverFiles.get(logName);

      if (fileInfo == null)
      {
         // No one to back of the file!
         return;
      }

      // Reminder, getSize contains the part that won't be gathered from the regular log file, We want to skip the rest: skipSize from
      // the current log...
      long skipSize = fileInfo.getSize() - getSize;
      // If the .prev file is shorter than the missing amount, all of it is taken.
      if (skipSize < 0)
      {
         skipSize = 0;
      }

      collectFile(serverFolder, outputFolder, server, logName, logName, skipSize, fileInfo, manager);
   }

   /**
    * Collect the files to given folder as defined above for the given server.
    * @param serverFolder the folder on the server of this file.
    * @param outputFolder the folder to put all files in.
    * @param server the server to collect files from.
    * @throws PssInternalException if there was a problem collecting support files.
    */
   public void collect(String serverFolder, String outputFolder, Server server) throws PssInternalException
   {
      HarvesterManager manager = new HarvesterManager("SupportFiles_" + server.getDbServer().getName() + "_" + server.getDbServer().getId(), server.getDbServer());
      manager.setDeleteFiles(false);
      manager.setZipCompressFaster(QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/harvester-compress-faster"));
      manager.setCheckAllDone(false);

      // Downloads go to a sibling "-tmp" folder; fixLogs then rebuilds the trimmed logs in
      // outputFolder.
      String tmpLogFolder = outputFolder + "-tmp";
      collect(serverFolder, tmpLogFolder, server, manager);

      manager.harvest();

      // This must run after harvest(), because it reads the files that were just downloaded.
      fixLogs(tmpLogFolder, outputFolder);
   }

   /**
    * Collect the files to given folder as defined above for the given server.
    * The collected logs are downloaded using the given harvester manager.
    * @param serverFolder the folder on the server of this file.
    * @param outputFolder the folder to put all files in.
    * @param server the server to collect files from.
    * @param manager the harvester manager to use.
    * @throws PssInternalException if there was a problem collecting support files.
    */
   private void collect(String serverFolder, String outputFolder, Server server, HarvesterManager manager) throws PssInternalException
   {
      Map<String, FileInfo> serverFiles = getFilesList(serverFolder, outputFolder, server);
      for (String fileName : serverFiles.keySet() )
      {
         FileInfo fileInfo = serverFiles.get(fileName);
         // Log filters are checked in folder mode, with the FileInfo passed in so no second remote
         // lookup is needed.
         if (m_filters != null && !m_filters.isValidFile(serverFolder + "/" + fileName,fileInfo, /*folder*/true))
         {
            continue;
         }

         // Subfolders are collected recursively with this same manager, so one harvest downloads
         // the whole tree.
         collectFile(serverFolder, outputFolder, server, fileInfo, serverFiles, manager);
      }
   }

   /**
    * Build the final logs from the files gathered to the temporary folder.
    * The temporary folder is walked recursively; each log file is rebuilt in the log folder
    * from its matching .prev file (if any) and the current log, keeping only the configured tail size.
    *
    * @param tmpFolder the temporary folder.
    * @param logFolder the log folder we gathered logs to.
    * @throws PssInternalException if there was a problem fixing the logs.
    */
   private void fixLogs(String tmpFolder, String logFolder) throws PssInternalException
   {
      File folder = new File(tmpFolder);
      // folder.list() returns null if the temp folder is missing, for example when nothing was
      // downloaded, which causes a NullPointerException here.
      for (String logName : folder.list())
      {
         String logNameWithSeperator = File.separator + logName;
         File file = new File(tmpFolder + logNameWithSeperator);
         if (file.isDirectory())
         {
            fixLogs(tmpFolder + logNameWithSeperator, logFolder + logNameWithSeperator);
            // delete() removes the folder only when it is empty, which happens only after every
            // file inside has been consumed.
            file.delete();
         }

         // A .prev file does not end in a log extension, so it is handled only through its
         // matching log.
         if (checkIfLogFile(file))
         {
            createLogFile(file, tmpFolder, logFolder);
         }
      }
   }

   /**
    * Create a log file starting by copying all data from the previous temporary folders.
    * @param file the last version of the file from the temporary folder.
    * @param tmpFolder the temporary folder.
    * @param logFolder the log folder we gathered logs to.
    * @throws PssInternalException if there was a problem creating the log file.
    */
   private void createLogFile(File file, String tmpFolder, String logFolder) throws PssInternalException
   {
      String logName = file.getName();

      // The timestamp is read before the temp file is consumed, so the rebuilt log keeps the
      // downloaded file's modification time.
      long lastModified = file.lastModified();
      long size = getLogSize(logName);
      String logPath = logFolder + File.separator + logName;

      long skipSize = file.length() - size;
      if (skipSize < 0)
      {
         // the current log is shorter than the requested size, so take the rest from the .prev file if it was gathered
         String prevFileName = file.getPath() + PREV_FILE_SUFFIX;
         File prevFile = new File(prevFileName);
         if (prevFile.exists())
         {
            // After adding the prev length, skipSize is the offset into the prev file; for
            // example, log 300, tail 1000, prev 2000 gives -700 + 2000 = 1300.
            skipSize += prevFile.length();
            // This condition covers 2 cases:
            // > The previous log should not be used -> skip the entire file.
            // > Only part of the previous log is read. Now we want to read the remainder of the current log file
            if (skipSize < 0)
            {
               skipSize = 0;
            }

            // The prev part is written first because copyPartOfTheFile appends, which keeps the
            // older lines in front.
            copyPartOfTheFile(logPath, prevFileName, skipSize);
         }
         // The current log was shorter than the tail, so all of it is kept.
         skipSize = 0;
      }

      copyPartOfTheFile(logPath, tmpFolder + File.separator + logName, skipSize);
      new File(logPath).setLastModified(lastModified);
   }

   /**
    * Copy a part of a file to another file.
    * @param fileToWrite the file name to write the content to.
    * @param fileToRead the file name to read the content from.
    * @param skipSize the number of bytes to skip from the beginning.
    * @throws PssInternalException if there was a problem reading or writing to one of the files.
    */
   private void copyPartOfTheFile(String fileToWrite, String fileToRead, long skipSize) throws PssInternalException
   {
      try
      {
         String fileToWritePath = replacePath(fileToWrite);
         String fileToReadPath = replacePath(fileToRead);
         SupportUtil.createFolderForFile(fileToWritePath);
         // The output is opened in append mode, so calling this again adds to the file instead of
         // replacing it.
         FileOutputStream logFileoutputStream = new FileOutputStream(fileToWritePath, true);
         FileInputStream logFileInputStream = new FileInputStream(fileToReadPath);
         logFileInputStream.skip(skipSize);
         SupportUtil.copyStream(logFileoutputStream, logFileInputStream, true, true);
         // clean the file to read.
         new File(fileToReadPath).delete();
      }
      catch (Exception e)
      {
         // Errors are only logged; a broken log does not stop the other logs from being rebuilt.
         SupportLogger.config(e, "error creating log file " + fileToWrite + " from " + fileToRead);
      }
   }

   /**
    * Get the standard name of the given path.
    * @param path the path.
    * @return the standard name of the path.
    * @throws PssInternalException if there was a problem getting the standard name of the path.
    */
   private String replacePath(String path) throws PssInternalException
   {
      return new EnhancedFile(path).getStandardName(true, false);
   }

   /**
    * Check if the file object is a log file.
    * Verify that the file extension is .log/.trc/.out
    * @param logFile the log file.
    * @return true if the file object is a log file.
    * @throws PssInternalException if there was a problem checking the file.
    */
   private boolean checkIfLogFile(File logFile) throws PssInternalException
   {
      return checkLogFileName(logFile.getName());
   }

   /**
    * Check if the file name belongs to a log file.
    * Verify that the file extension is .log/.trc/.out
    * @param logName the name of the log file.
    * @return true if the file name belongs to a log file.
    */
   private boolean checkLogFileName(String logName)
   {
      // collect only files with a log extension
      if (!logName.endsWith(".log") && !logName.endsWith(".trc") && !logName.endsWith(".out"))
      {
         return false;
      }
      // the name must not contain a path separator
      if (logName.indexOf("/") != -1 || logName.indexOf("\\") != -1)
      {
         return false;
      }
      return true;
   }

   /**
    * Create the output folder and get the list of files in the given folder on the server.
    * @param serverFolder the folder on the server to list.
    * @param outputFolder the folder to create.
    * @param server the server to list files on.
    * @return a map of file names to file information.
    * @throws PssInternalException if there was a problem getting the files of the server.
    */
   private Map<String, FileInfo> getFilesList(String serverFolder, String outputFolder, Server server) throws PssInternalException
   {
      // we recurse create all the output folders
      SupportUtil.recurseMakeDir(outputFolder);
      try
      {
         Map<String, FileInfo> serverFiles = new FilesHandler(server.getDbServer()).listFiles(serverFolder).getMapFiles();
         return serverFiles;
      }
      catch (Exception e)
      {
         throw new InfraException(e, "cannot get logs of server (" + server.getDbServer().getName() + ")");
      }
   }
}
