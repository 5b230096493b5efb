package com.sydalia.shared.util.files;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.update.core.registry.UpdateRegistrySettings;
import com.sydalia.shared.util.communication.AliasTranslator;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommandRunner;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.CommunicationRootFolder;
import com.sydalia.shared.util.communication.ListenerPortsData;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.communication.TargetRouterData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.StringStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.string.StringUtil;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;

public class FilesHandler
{
   private boolean m_isI3fpServer = false;
   private String m_server;
   private int m_port = 0;
   private boolean m_isLocalServer;
   private boolean m_installKeyMode = false;
   private boolean m_encrypt = true;
   private String m_encryptionFolder = null;
   private static final String COMMON_SECTION = "common";
   private static final String PEDF_RENAME_FROM = "from";
   private static final String PEDF_RENAME_TO = "to";
   private static final String FILE_NAME_ELEMENT = "file-name";
   public static final String SERVICE_CREATE_BACKUP = "in-file-create-backup";
   private Integer m_dataLength = null;

   /**
    * create a file handler for the server specified.
    *
    * @param serverAddress
    *           full server name to use
    * @param serverPort
    *           server port
    */
   public FilesHandler(String serverAddress, int serverPort) throws PssInternalException
   {
      m_server = serverAddress;
      m_port = serverPort;
      // The port is validated after the fields are set, so a rejected handler still holds the
      // address.
      if (serverPort == 0)
      {
         throw new InfraException(null, "invalid port specified");
      }
      checkLocal();
   }

   /**
    * constructor given the server short or full name.
    *
    * @param serverShortOrFullName
    *           server name
    *
    */
   public FilesHandler(String serverShortOrFullName) throws PssInternalException
   {
      this(serverShortOrFullName, false);
   }

   /**
    * constructor given the server short or full name, or an alias.
    *
    * @param serverShortOrFullName
    *           server name
    * @param isAlias
    *           true for alias name and false for server name
    */
   public FilesHandler(String serverShortOrFullName, boolean isAlias) throws PssInternalException
   {
      if (isAlias)
      {
         AliasTranslator aliasTranslator = new AliasTranslator(serverShortOrFullName);
         TargetRouterData routing = aliasTranslator.getRoutingData();
         m_server = routing.getAddress();
         m_port = routing.getMainPort();
      }
      else
      {
         m_server = serverShortOrFullName;
         // Loopback names and the local bind address skip the database lookup and use this
         // machine's IN port; any other name is resolved to its full name and port through
         // DbServer.
         if (!serverShortOrFullName.equals("127.0.0.1")
             && !serverShortOrFullName.equalsIgnoreCase("localhost")
             && !serverShortOrFullName.equalsIgnoreCase(
                SiteConfigParms.getLocalBindAddress()))
         {
            // The database lookup must not run on the main thread.
            MainThread.verifyNotMainThread();
            DbServer serverData =
               DbServer.loadByNameGlobal(m_server, false, true);
            m_server = serverData.getFullName();
            m_port = serverData.getPort();
         }
         else
         {
            // this is the local server. get the IN port
            try
            {
               // If PortsData has no IN port, ListenerPortsData is tried instead; if that fails
               // too, the exception reaches the caller.
               m_port = new PortsData().getProductPort("IN");
            }
            catch (PssInternalException e)
            {
               // in case the IN port does not exists
               m_port = new ListenerPortsData().getProductPort("IN");
            }
         }
      }

      checkLocal();
   }

   /**
    * constructor given a server Db object.
    *
    * @param dbServer
    *           DbServer object to contact on
    */
   public FilesHandler(DbServer dbServer) throws PssInternalException
   {
      m_server = dbServer.getFullName();
      m_port = dbServer.getPort();
      checkLocal();
   }

   /**
    * default constructor. uses the I3FP server address and port.
    */
   public FilesHandler() throws PssInternalException
   {
      m_isI3fpServer = true;
      try
      {
         m_server = new SiteConfigParms().getI3FPServerAddress();
         m_port = new SiteConfigParms().getI3FPServerPort();
      }
      catch (CommunicationException e)
      {
         throw new InfraException(e, "cannot get I3FP server address");
      }
      checkLocal();
   }

   public void setInstallKeyMode(boolean installKeyMode)
      throws PssInternalException
   {
      m_installKeyMode = installKeyMode;
   }

   public void setEncrypt(boolean encrypt)
      throws PssInternalException
   {
      m_encrypt  = encrypt;
   }

   public void setEncryptionFolder(String encryptionFolder)
      throws PssInternalException
   {
      m_encryptionFolder  = encryptionFolder;
   }

   private void checkLocal() throws PssInternalException
   {
      m_isLocalServer = false;
      try
      {
         // With the default constructor, being the I3FP machine marks the handler local whatever
         // the address.
         if (m_isI3fpServer && new SiteConfigParms().isI3fpMachine())
         {
            m_isLocalServer = true;
            return;
         }
         if (!new SiteConfigParms().isLocalAddress(m_server))
         {
            return;
         }
      }
      catch (Exception e)
      {
         throw new InfraException(e, "failed checking local");
      }

      // A port of 0 means no port was resolved, so a local address alone is enough to count as the
      // local server.
      if (m_port != 0)
      {
         // it is local server - check the port
         int productPort;

         try
         {
            try
            {
               productPort = new PortsData().getProductPort("IN");
            }
            catch (PssInternalException exception)
            {
               // fall back to the listener ports data
               productPort = new ListenerPortsData().getProductPort("IN");
            }
         }
         catch (Exception e)
         {
            // 17593: the IN port does not exist yet
            if (PssInternalException.getError(e).getCode() != 17593)
            {
               throw new InfraException(e, "failed checking local");
            }
            return;
         }

         // A local address with a port other than this machine's IN port is another server on the
         // same host, so it is handled through the communication layer.
         if (productPort != m_port)
         {
            // this server is not local - the port is different
            return;
         }
      }

      // this is the local machine (and even the local port)
      m_isLocalServer = true;
   }

   /**
    * get free disk space.
    *
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return free disk space (KB)
    */
   public long freeSpace(String path) throws PssInternalException
   {
      return getFreeSpace(path);
   }

   public long totalSpace(String path) throws PssInternalException
   {
      return getTotalSpace(path);
   }

   /**
    * get the total disc space.
    *
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return total disk space (bytes)
    */
   public long totalSpaceBytes(String path) throws PssInternalException
   {
      // The service reports kilobytes; multiplying by 1024L keeps the arithmetic in long.
      return getTotalSpace(path) * 1024L;
   }

   /**
    * get the total disc space.
    *
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return total disk space (KB)
    */
   public long totalSpaceKilobytes(String path) throws PssInternalException
   {
      return getTotalSpace(path);
   }

   /**
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return free disk space (bytes)
    */
   public long freeSpaceBytes(String path) throws PssInternalException
   {
      return getFreeSpace(path) * 1024L;
   }

   /**
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return free disk space (KB)
    */
   public long freeSpaceKilobytes(String path) throws PssInternalException
   {
      return getFreeSpace(path);
   }

   /**
    * this method returns all the files recursively in dir specified by "path"
    * parameters.
    */
   public HashSet<String> getAllFilesList(String path)
                                              throws PssInternalException
   {
      return getFilesListRecursive(path, false);
   }

   /**
    * this method returns all the files recursively in dir specified by "path"
    * parameters.
    * @param ignorePipes - don't return files for pipes
    */
   public HashSet<String> getAllFilesList(String path, boolean ignorePipes)
                                              throws PssInternalException
   {
      return getFilesListRecursive(path, ignorePipes);
   }

   /**
    * list the files in a folder.
    *
    * @param folderName
    *           folder to list
    *
    * @return files in the folder
    */
   public Files listFiles(String folderName) throws PssInternalException
   {
      return getFilesList(folderName, false);
   }

   /**
    * list the folder files, including files in sub folders.
    *
    * @param folderName
    *           folder to list
    *
    * @return files in the folder, including files in sub folders
    */
   public Files listFilesRecursive(String folderName)
                                                 throws PssInternalException
   {
      return getFilesList(folderName, true);
   }

   /**
    * Delete a file or folder.
    *
    * @param path
    *           file to delete
    *
    */
   public void deleteFile(String path) throws PssInternalException
   {
      deleteFileFromServer(path, "");
   }

   /**
    * Delete a file or folder. in case of a folder, delete all the files in it
    * (recursively)
    *
    * @param path
    *           file or folder to delete
    */
   public void deleteFileRecursive(String path) throws PssInternalException
   {
      deleteFileFromServer(path, "-recursive");
   }

   /**
    * Create a new directory on the server.
    *
    * @param path
    *           directory to create.
    */
   public void createDirectory(String path) throws PssInternalException
   {
      createDirectoryOnServer(path);
   }

   /**
    * Get an input stream to a file.
    *
    * @param path
    *           the file to retrieve
    *
    * @return an input stream with the file content
    */
   public InputStream getFileInputStream(String path)
                                                  throws PssInternalException
   {
      InputStream in = getFileInputStreamFromServer(path);
      return in;
   }

   /**
    * Get the content of a file as a string.
    *
    * @return the file content
    */
   public String getFileContent(String path) throws PssInternalException
   {
      EnhancedInputStream input = new EnhancedInputStream(
         getFileInputStreamFromServer(path));
      String content = input.loadToString();
      return content;
   }

   /**
    * gets a file from the server and save it locally. create local folders if
    * needed
    *
    * @param fileToGet
    *           file to get
    * @param fileToSave
    *           file to save to
    */
   public void getFile(String fileToGet, String fileToSave)
                                                   throws PssInternalException
   {
      getFile(fileToGet, fileToSave, false);
   }

   /**
    * gets a file from the server and save it locally. create local folders if
    * needed
    *
    * @param fileToGet
    *           file to get
    * @param fileToSave
    *           file to save to
    * @param moveAllowed
    *           true if moving the file is allowed (the remote file will be
    *           deleted after the move).
    */
   public void getFile(String fileToGet, String fileToSave, boolean moveAllowed)
                                                   throws PssInternalException
   {
      getFileFromServer(fileToGet, fileToSave, moveAllowed);
   }

   /**
    * @param serviceId
    *           service id to run
    * @param main
    *           input to send to service
    *
    * @return results
    */
   private Element getFreeSpaceFromServer(String serviceId, Element main)
                                                 throws PssInternalException
   {
      Element result = sendRequestGetXML(serviceId, main, null);
      return result;
   }

   /**
    * Runs a service in this process and parses its whole output, decoded as UTF-8, as XML; a parse
    * failure includes the raw output in the message.
    */
   private Element runServiceIdCmd(String serviceId, InputStream in, int xmlLen)
                                                throws PssInternalException
   {
      // call the local function
      InputStream cmdIn = CommandRunner.runLocal(in, serviceId, xmlLen);
      String cmdResult;
      try
      {
         StringStream sin = new StringStream(cmdIn);
         cmdResult = sin.loadAllToString();
      }
      catch (Exception e)
      {
         throw new InfraException(e,
            "error running local of service id (" + serviceId + ")");
      }

      try
      {
         Element result =
            new XmlBuilder(new ByteArrayInputStream(cmdResult.getBytes("UTF-8")))
               .getRoot();
         return result;
      }
      catch (InfraException e)
      {
         throw new InfraException(e, "cannot parse cmd result. service id is (" +
                                  serviceId + ") result is (" + cmdResult + ")");
      }
      catch (UnsupportedEncodingException e)
      {
         throw new InfraException(e, "encoding problem");
      }

   }

   private Element getFreeSpaceLocal(String serviceId, Element main)
                                                 throws PssInternalException
   {
      // serialize the local element to an input stream
      String xml = new XmlPrinter(main).toString();
      byte[] xmlBuffer;
      try
      {
         // The byte length, not the character count, is passed as the XML length, so non-ASCII
         // paths are measured correctly.
         xmlBuffer = xml.getBytes("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         throw new InfraException(e, "error");
      }

      Element result = runServiceIdCmd(serviceId,
         new ByteArrayInputStream(xmlBuffer), xmlBuffer.length);
      return result;
   }

   /**
    * Finds the free disk space.
    *
    * @param path
    *           path to the disk (file will be returned if full path has been
    *           provided)
    *
    * @return free disk space (KB)
    */
   private long getFreeSpace(String path) throws PssInternalException
   {
      return getSpaceData(path, "available");
   }

   private long getTotalSpace(String path) throws PssInternalException
   {
      return getSpaceData(path, "total");
   }

   private long getSpaceData(String path, String dataName)
                                                 throws PssInternalException
   {
      Element main = new Element("root");
      main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));

      String serviceId = "in-file-space";
      Element result;
      // Locally the service runs in-process through CommandRunner instead of over the network, but
      // both return the same XML answer.
      if (m_isLocalServer)
      {
         // local server - call the local function
         result = getFreeSpaceLocal(serviceId, main);
      }
      else
      {
         // call the server through communication layer
         result = getFreeSpaceFromServer(serviceId, main);
      }

      try
      {
         XmlAnswer.checkNoError(result);
      }
      catch (Exception e)
      {
         throw new InfraException(e,
            "failed getting free space (" + path + ") from server (" + m_server +
            ")");
      }

      // Throws NullPointerException if the answer lacks the disk-space element or the requested
      // child, and NumberFormatException if the text is not a number.
      String text = result.getChild("disk-space").getChildText(dataName);
      long free = Long.valueOf(text).longValue();
      return free;
   }

   /**
    * gets a file from the server and save it locally. create local folders if
    * needed
    *
    * @param fileToGet
    *           file to get
    * @param fileToSave
    *           file to save to
    * @param moveAllowed
    *           true if moving the file is allowed (the remote file will be
    *           deleted after the move).
    */
   private void getFileFromServer(
         String fileToGet, String fileToSave, boolean moveAllowed )
                                                   throws PssInternalException
   {
      EnhancedFile localFile = new EnhancedFile(fileToSave);
      // The local folders are created before the move or copy, so the target path always has its
      // parent folders.
      localFile.createFoldersForFile();

      try
      {
         // A move is done only on the local server; for a remote server the file is always copied
         // and the remote file is left in place.
         if (moveAllowed && m_isLocalServer)
         {
            new LocalFilesUtility().moveFile(fileToGet, fileToSave);
            return;
         }

         InputStream in = getFileInput(fileToGet, fileToSave);

         // Null from getFileInput means the source and target are the same file, so nothing is
         // copied.
         if (in == null)
         {
            //it's the same file
            return;
         }

         FileOutputStream out = new FileOutputStream(fileToSave);
         EnhancedInputStream ein = new EnhancedInputStream(in);
         ein.copyTo(out);
      }
      catch (Exception e)
      {
         throw new InfraException(e,
            "error getting remote file(" + fileToGet + ") to local file(" +
            fileToSave + ")");
      }
   }

   /**
    * get the file input.
    *
    * @return null if the local and remote file is the same
    */
   private InputStream getFileInput(String fileToGet, String fileToSave)
                                                   throws PssInternalException
   {
      if (!m_isLocalServer)
      {
         return getFileInputStreamFromServer(fileToGet);
      }
      else
      {
         // don't copy to the same physical file
         fileToGet = CommunicationRootFolder.getFullPath(fileToGet);
         // Comparing absolute paths keeps a local copy from opening the same file for reading and
         // then truncating it with FileOutputStream, which would empty it.
         if (new File(fileToGet).getAbsolutePath().equals(
                new File(fileToSave).getAbsolutePath()))
         {
            //it's the same file
            return null;
         }
         try
         {
            return new FileInputStream(fileToGet);
         }
         catch (IOException e)
         {
            throw new InfraException(e,
               "cannot get local file (" + fileToGet + ")");
         }
      }
   }

   private void checkFirstCharRC(InputStream in) throws PssInternalException
   {
      int rc;
      try
      {
         rc = in.read();
      }
      catch (IOException e)
      {
         throw new InfraException(e, "error trying to get first byte");
      }
      // An empty stream is treated as an error because the return code byte is required.
      if (rc == -1)
      {
         throw new InfraException(null, "unexpected eof");
      }

      // The remote server prefixes its answer with a one-character return code; '1' means success
      // and the rest of the stream is the payload. Any other first character means the rest of the
      // stream is an error text.
      if ((char)rc != '1')
      {
         // got an error - get it
         try
         {
            StringStream ss = new StringStream(in);
            String error = ss.loadAllToString();
            // This exception is thrown inside the try, so the catch below wraps it again; the
            // caller sees the "could not get the error" message with the server error as its
            // cause.
            throw new InfraException(null,
               "error returned from server:(" + error + ")");
         }
         catch (Exception e)
         {
            throw new InfraException(e,
               "error returned from server, but could not get the error");
         }
      }
   }
   /**
    * gets an input stream to the file. for a remote server, the first char
    * (the return code) is checked and consumed.
    *
    * @param path
    *           the file to get
    *
    * @return the input stream
    */
   private InputStream getFileInputStreamFromServer(String path)
                                                   throws PssInternalException
   {
      try
      {
         // For a local server the path is resolved against the communication root folder and read
         // directly, with no return code character to skip.
         if (m_isLocalServer)
         {
            // in this case we just get a local stream
            return new FileInputStream(
               CommunicationRootFolder.getFullPath(path));
         }

         Element main = new Element("main");
         main.addContent(new Element("support-file").setText(path));
         InputStream result = sendRequestGetInputStream("in-am-get-support", main,
                                                        null);
         // The return code character is consumed here, so the stream handed back starts at the
         // file content.
         checkFirstCharRC(result);
         return result;
      }
      catch (Exception e)
      {
         throw new InfraException(e,
               "error while getting remote file (" + path + ")" );
      }
   }

   private void deleteFileFromServer(String path, String recursive)
                                                   throws PssInternalException
   {
      // Locally the recursive variant removes the whole tree; the non-recursive one deletes only
      // the entry itself, so a folder that still holds files fails.
      if (m_isLocalServer)
      {
         // the file is local
         if (recursive.length() > 0)
            new LocalFilesUtility().deleteFileRecursive( path );
         else if (new File(path).exists() && !new File(path).delete())
            throw new InfraException(null, "failed delete file (" + path + ") from server");
         return;
      }

      Element main = new Element("file-delete");
      main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));

      try
      {
         sendRequestGetXmlAndCheckError("in-delete-files" + recursive, main,
                                        null);
      }
      catch (Exception e)
      {
         throw new InfraException(e,
            "failed delete file (" + path + ") from server");
      }
   }

   /**
    * No local shortcut here, so directories are always created through the communication layer,
    * even on the local server.
    */
   private void createDirectoryOnServer(String path)
                                                   throws PssInternalException
   {
      Element main = new Element("create-directory");
      main.addContent(new Element("directory-name").setText(path));

      try
      {
         sendRequestGetXmlAndCheckError("in-create-directory", main, null);
      }
      catch (Exception e)
      {
         throw new InfraException(e,
            "failed create directory (" + path + ") on server (" + m_server + ")");
      }
   }

   /**
    * Always goes through the communication layer, even on the local server; the first character of
    * the reply is the return code and each following line is one path.
    */
   private HashSet<String> getFilesListRecursive(String path, boolean ignorePipes)
                                                   throws PssInternalException
   {
      Element main = new Element("file-list-all");
      main.addContent(new Element(FILE_NAME_ELEMENT).setText(path));
      main.addContent(new Element("ignore-pipes").setText(
         String.valueOf(ignorePipes)));
      InputStream result = sendRequestGetInputStream("in-file-list-all", main,
                                                     null);
      checkFirstCharRC(result);
      return createFilesSet(result);
   }

   private HashSet<String> createFilesSet(InputStream in) throws PssInternalException
   {
      try
      {
         HashSet<String> files = new HashSet<String>();
         LineNumberReader reader =
            new LineNumberReader(new InputStreamReader(in));
         String line;
         while ((line = reader.readLine()) != null)
         {
            files.add(line);
         }

         return files;
      }
      catch (IOException e)
      {
         throw new InfraException(e, "error getting file list from server (" + m_server + ")");
      }
   }

   private Files getFilesList(String folderName, boolean recursive)
                                                   throws PssInternalException
   {
      // Locally the folder is resolved under the communication root folder, the same way the
      // remote service resolves it.
      if (m_isLocalServer)
      {
         return new Files(CommunicationRootFolder.getFullPath(folderName),
                          recursive);
      }

      Element main = new Element("file-list");
      main.addContent(new Element(FILE_NAME_ELEMENT).setText(folderName));
      main.addContent(new Element("recursive").setText(Boolean.toString(recursive)));
      Element result = sendRequestGetXML("in-file-list", main, null);

      Files files = new Files(result);
      return files;
   }

   /**
    * transfer a file from local path to remote. if the file already exists, it
    * will be replaced
    *
    * @param localPath
    *           local file
    * @param remoteFileName
    *           remote file name. relative path for the server. !!NOTE!! this is
    *           NOT the file name that will exists on unix. this it the file
    *           name specified to the put command (so there will be distribution
    *           folder as first component in the path.
    */
   public void transferFileAlways(String localPath, String remoteFileName)
                                                throws PssInternalException
   {
      doFileTransfer( localPath, remoteFileName, true );
   }

   /**
    * transfer a file from local path to remote. if the file already exists, it
    * will be replaced
    *
    * @param localPath
    *           local file
    * @param remoteFileName
    *           remote file name. relative path for the server. !!NOTE!! this is
    *           NOT the file name that will exists on unix. this it the file
    *           name specified to the put command (so there will be distribution
    *           folder as first component in the path.
    */
   public void transferFile(String localPath, String remoteFileName)
                                                   throws PssInternalException
   {
      doFileTransfer( localPath, remoteFileName, true );
   }

   /**
    * extract a zip file on the server
    *
    * @param zipFile
    *           zip file name
    */
   public void extractFile(String zipFile, boolean doExtract, String moveToFolder,
                           FileExtractEventType fileExtractEventType)
                                                   throws PssInternalException
   {
      Element main = new Element("file-extract");
      main.addContent(new Element("event").setText(fileExtractEventType.toString()));
      main.addContent(new Element(FILE_NAME_ELEMENT).setText(zipFile));

      if (moveToFolder != null)
      {
         main.addContent(new Element("move-to-folder").setText(moveToFolder));
      }

      main.addContent(new Element("do-extract").setText(Boolean.toString(doExtract)));

      try
      {
         sendRequestGetXmlAndCheckError("in-file-extract", main, null);
      }
      catch (Exception e)
      {
         InfraException filesException =
            new InfraException(e, "error in extract command for " + zipFile +
                               " on server " + m_server + " mode is " +
                               fileExtractEventType);
         // 17539 is set only when the cause did not already carry an error number, so a more
         // specific code from below is kept.
         filesException.setErrorNumberIfNotSet(17539);
         filesException.setParameter("server", m_server);
         filesException.setParameter(FILE_NAME_ELEMENT, zipFile);
         throw filesException;
      }
   }

   public void restoreFromBackup(String backupFileName)
                                                  throws PssInternalException
   {
      Element request = getBackupRestoreRequest(backupFileName, false);

      sendRequestGetXmlAndCheckError("in-file-restore-backup", request, null);
   }

   public void deleteFilesBeforeRollback(String localFile,
                              FileExtractEventType eventType)
                                                  throws PssInternalException
   {
      HashSet<String> files = getFilesFromZipFile(localFile, eventType);
      Element request = new Element("request");
      Iterator<String> iterator = files.iterator();
      while (iterator.hasNext())
      {
         String fileFromZip = iterator.next();
         request.addContent(new Element(FILE_NAME_ELEMENT).setText(fileFromZip));
      }

      // The same service as deleteFileFromServer, but with one file-name element for each file
      // taken from the zip.
      sendRequestGetXmlAndCheckError("in-delete-files", request, null);
   }

   public void backupFilesBeforeExtract(String localFile,
                              FileExtractEventType eventType)
                                                  throws PssInternalException
   {
      String backupFileName = new File(localFile).getName();
      backupFiles(backupFileName, getFilesFromZipFile(localFile, eventType));
   }

   private HashSet<String> getFilesFromZipFile(
      String localFile, FileExtractEventType eventType)
                                                  throws PssInternalException
   {
      String extractDefinitionFile = new File(localFile).getName();
      ZipFile zipFile;

      try
      {
         // The ZipFile opened here is never closed.
         zipFile = new ZipFile(localFile);
      }
      catch (IOException e)
      {
         InfraException exception = new InfraException(e,
            "error opening zip file " + localFile);
         throw exception;
      }

      // The extract definition is looked up as "distribution/<zip name>.xml" inside the zip; if it
      // is missing, all files in the zip are used.
      ZipEntry fileDefinitionEntry = zipFile.getEntry("distribution/" +
            extractDefinitionFile + ".xml");
      HashSet<String> allZipFiles = addFilesToBackup(
         zipFile, fileDefinitionEntry, eventType.toString(),
         extractDefinitionFile);

      return allZipFiles;
   }

   private HashSet<String> addFilesToBackup(
      ZipFile zipFile, ZipEntry fileDefinitionEntry, String eventType,
      String extractIndicationFile) throws PssInternalException
   {
      HashSet<String> allZipFiles;

      allZipFiles = getAllFiles(zipFile);
      if (fileDefinitionEntry != null)
      {
         // we have extract definition file - remove the
         // files depending on the event type
         InputStream in;
         try
         {
            in = zipFile.getInputStream(fileDefinitionEntry);
         }
         catch (IOException e)
         {
            throw new InfraException(e, "error reading the content of " +
                                     fileDefinitionEntry.getName() +
                                     " from zip file " + zipFile.getName());
         }

         Element fileExtractDefinition = new XmlBuilder(in).getRoot();
         allZipFiles = removeFilesByFileDefinition(
            fileExtractDefinition, allZipFiles, eventType, extractIndicationFile);
      }
      return allZipFiles;
   }

   public void backupFiles(String backupFileName, HashSet<String> allZipFiles)
                                                  throws PssInternalException
   {
      // The compress-faster attribute is added only for backups, not for restores.
      Element request = getBackupRestoreRequest(backupFileName, true);
      Iterator<String> iterator = allZipFiles.iterator();
      while (iterator.hasNext())
      {
         String fileFromZip = iterator.next();
         request.addContent(new Element(FILE_NAME_ELEMENT).setText(
            fileFromZip));
      }

      sendRequestGetXmlAndCheckError( SERVICE_CREATE_BACKUP, request, null );
   }

   public void backupFiles(String backupFileName, String... files)
                                                  throws PssInternalException
   {
      // Duplicate names collapse in the set, so each file is backed up once.
      HashSet<String> filesSet = new HashSet<String>();
      for (String file : files)
      {
         filesSet.add(file);
      }
      backupFiles(backupFileName, filesSet);
   }

   private HashSet<String> removeFilesByFileDefinition(
      Element fileExtractDefinition, HashSet<String> allZipFiles,
      String eventType, String extractIndicationFile)
   {
      HashSet<String> matchFiles = new HashSet<String>();
      boolean includeFoundCommon;

      includeFoundCommon = addInclude( fileExtractDefinition,
             FilesHandler.COMMON_SECTION, matchFiles, allZipFiles );
      boolean includeFoundEvent = addInclude( fileExtractDefinition, eventType,
                                              matchFiles, allZipFiles );

      // With no include entries in either the common or the event section, every file in the zip
      // is kept; only when includes exist is the "_extracted" indication file added to the list.
      if (!includeFoundCommon && !includeFoundEvent)
      {
         matchFiles.addAll(allZipFiles);
      }
      else
      {
         // add the extract indication file to the files list
         matchFiles.add("./distribution/" + extractIndicationFile  + "_extracted");
      }

      // Exclusions are applied before renames and copies, so an excluded path can still come back
      // as a rename or copy target.
      handleExcludedFilesAndRename(allZipFiles, matchFiles, fileExtractDefinition,
                                   eventType);

      return matchFiles;
   }

   private void handleExcludedFilesAndRename (
      HashSet<String> allZipFiles, HashSet<String> matchFiles,
      Element fileExtractDefinition, String eventType)
   {
      // The common section is applied before the event section for both excludes and renames.
      handleExcludeBySection(matchFiles, fileExtractDefinition,
                             FilesHandler.COMMON_SECTION);
      handleExcludeBySection(matchFiles, fileExtractDefinition, eventType);

      handleRenameFileBySection(allZipFiles, matchFiles, fileExtractDefinition,
                                FilesHandler.COMMON_SECTION);

      handleRenameFileBySection(allZipFiles, matchFiles, fileExtractDefinition,
                                eventType);
   }

   private void handleRenameFileBySection(
      HashSet<String> allZipFiles, HashSet<String> matchFiles,
      Element fileExtractDefinition, String section)
   {
      Element extractionSection = fileExtractDefinition.getChild(section);
      if (extractionSection == null)
      {
         return;
      }

      // Within a section the order is rename, rename-folder, then copy.
      handleRename(matchFiles, extractionSection);
      handleRenameFolder(allZipFiles, matchFiles, extractionSection);
      handleCopy(matchFiles, extractionSection);
   }

   private void handleRename(HashSet<String> matchFiles, Element extractionSection)
   {
      handleFromTo(matchFiles, extractionSection, "rename", true);
   }

   private void handleCopy(HashSet<String> matchFiles, Element extractionSection)
   {
      handleFromTo(matchFiles, extractionSection, "copy", false);
   }

   private void handleRenameFolder(HashSet<String> allZipFiles,
                                   HashSet<String> matchFiles, Element extractionSection)
   {
      Element rename = extractionSection.getChild("rename-folder");
      if (rename == null)
      {
         return;
      }

      for (Element file : XmlUtility.getChildren(rename))
      {
         HashSet<String> renameFolderFiles = new HashSet<String>();
         // Each child element must have "from" and "to" children; a missing one causes a
         // NullPointerException.
         String renameFrom = file.getChild(PEDF_RENAME_FROM).getText();
         String renameTo = file.getChild(PEDF_RENAME_TO).getText();

         // Every file under the source folder is taken from the full zip list, not from the
         // matched list, so renamed files come back even if they were not included; the old paths
         // are dropped from the matched list.
         String renameFromPattern = "./" + renameFrom + "/*";
         addIfMatch(renameFromPattern, renameFolderFiles, allZipFiles);
         removeIfMatch(renameFromPattern, matchFiles);

         addRenameFolderFiles(renameFrom, renameTo, renameFolderFiles, matchFiles);
      }

   }

   private void addRenameFolderFiles(String renameFrom, String renameTo,
                                     HashSet<String> renameFolderFiles, HashSet<String> allZipFiles)
   {
      for (String file : renameFolderFiles)
      {
         // findAndReplace is applied to the whole path, so the source folder name is replaced
         // wherever it appears in the path, not only as the leading folder.
         allZipFiles.add(StringUtil.findAndReplace(file, renameFrom, renameTo));
      }
   }

   private void handleFromTo(
      HashSet<String> matchFiles, Element extractionSection, String action, boolean handleFrom)
   {
      Element rename;
      rename = extractionSection.getChild(action);
      if (rename == null)
      {
         return;
      }

      for (Element file : XmlUtility.getChildren(rename))
      {
         // For a rename the source path is removed and the target added; for a copy the source
         // stays and only the target is added.
         if (handleFrom)
         {
            String renameFrom = file.getChild(PEDF_RENAME_FROM).getText();
            renameFrom = addDotPrefix(renameFrom);
            removeIfMatch(renameFrom, matchFiles);
         }

         String renameTo = file.getChild(PEDF_RENAME_TO).getText();
         renameTo = addDotPrefix(renameTo);
         matchFiles.add(renameTo);
      }

   }
   private String addDotPrefix(String path)
   {
      if (path.startsWith("./"))
      {
         return path;
      }
      return "./" + path;
   }

   private void handleExcludeBySection(HashSet<String> matchFiles,
                                        Element fileExtractDefinition, String section)
   {
      Element extractionSection = fileExtractDefinition.getChild(section);
      if (extractionSection == null)
      {
         return;
      }

      Element exclude;
      exclude = extractionSection.getChild("exclude");
      if (exclude == null)
      {
         return;
      }

      for (Element file : XmlUtility.getChildren(exclude))
      {
         String excludeFile = file.getText();
         excludeFile = addDotPrefix(excludeFile);
         removeIfMatch(excludeFile, matchFiles);
      }
   }

   private void removeIfMatch(String file, HashSet<String> allZipFiles)
   {
      Pattern filePattern = getPattern(file);
      Iterator<String> files = allZipFiles.iterator();
      while (files.hasNext())
      {
         String fileInZip = files.next();
         // matches() requires the whole path to match, so a mask without a star selects only that
         // exact path.
         if (filePattern.matcher(fileInZip).matches())
         {
            files.remove();
         }
      }
   }

   private boolean addInclude(
      Element fileExtractDefinition, String section, HashSet<String> matchFiles,
      HashSet<String> allZipFiles)
   {
      boolean filesWereAdded = false;
      Element extractionSection = fileExtractDefinition.getChild(section);
      if (extractionSection != null)
      {
         // we have a section of includes
         Element include;
         include = extractionSection.getChild("include");
         if (include == null)
         {
            // A section with no include element counts as no includes.
            return false;
         }
         for (Object child : include.getChildren())
         {
            Element file = (Element)child;
            String includeFile = file.getText();
            includeFile = addDotPrefix(includeFile);
            addIfMatch(includeFile, matchFiles, allZipFiles);
            // The flag is set for every include entry, even one that matched no file, so a present
            // but unmatched include still switches off the include-everything default.
            filesWereAdded = true;
         }
      }
      return filesWereAdded;
   }

   private void addIfMatch(String file, HashSet<String> matchFiles,
                           HashSet<String> allZipFiles)
   {
      Pattern filePattern = getPattern(file);
      for (String fileInZip : allZipFiles)
      {
         if (filePattern.matcher(fileInZip).matches())
         {
            matchFiles.add(fileInZip);
         }
      }
   }

   private Pattern getPattern(String patternText)
   {
      patternText = StringUtil.findAndReplace(patternText, "\\", "/");
      patternText = StringUtil.findAndReplace(patternText, ".", "\\.");
      patternText = StringUtil.findAndReplace(patternText, "*", ".*" );
      // Other regex metacharacters in the mask, such as "+", "(" or "[", are not escaped and keep
      // their regex meaning.
      return Pattern.compile(patternText);
   }

   private HashSet<String> getAllFiles(ZipFile zipFile)
   {
      HashSet<String> allZipFiles = new HashSet<String>();
      Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
      while (enumeration.hasMoreElements())
      {
         ZipEntry entry = enumeration.nextElement();
         if (entry.isDirectory())
         {
            // don't care about dirs
            continue;
         }
         // Entry names are normalized through EnhancedFile so they can be compared with the
         // "./"-prefixed masks from the definition file.
         String fileName =
            new EnhancedFile(entry.getName()).getStandardName(true, false);
         allZipFiles.add(fileName);
      }
      return allZipFiles;
   }

   private Element getBackupRestoreRequest(String backupFileName,
                                           boolean addCompressFaster)
                                                  throws PssInternalException
   {
      Element request = new Element("request");
      request.setAttribute("backup-file", backupFileName);

      if (addCompressFaster)
      {
         String compressFaster = String.valueOf(
            UpdateRegistrySettings.getInstance().getIsBackupCompressFaster());
         request.setAttribute("compress-faster", compressFaster);
      }
      return request;
   }

   /**
    * transfer the file, or only when its size differs from the remote file if
    * alwaysCopy is false.
    */
   private void doFileTransfer(String localFile, String toFile, boolean alwaysCopy)
                                                   throws PssInternalException
   {
      // get local file size
      long localSize = getLocalFileInfo(localFile);
      boolean copy = false;
      // Both public transfer methods pass true here, so the remote size lookup only runs for
      // callers that pass false.
      if (!alwaysCopy)
      {
         // get remote info
         long remoteSize = getFileInfo("distribution/" + toFile).getSize();

         // if the file size is different, replace the file on the server
         if (localSize != remoteSize)
         {
            copy = true;
         }
      }
      else
      {
         copy = true;
      }

      if (copy)
      {
         transferFileToServer(localFile, toFile);
      }
   }

   private int getLocalFileInfo(String fileName) throws PssInternalException
   {
      File localFile = new File(fileName);
      if (!localFile.exists())
      {
         throw new InfraException(
            null, "local file " + fileName + " does not exists");
      }
      if (!localFile.canRead())
      {
         throw new InfraException(
            null, "local file " + fileName + " is not readable");
      }

      // The size is cast to int, so for files of 2 GB or more the value no longer matches the real
      // length and the size comparison in doFileTransfer can give the wrong answer.
      return (int)localFile.length();
   }

   /**
    * @param main
    *           input to send to service
    *
    * @return input stream returned from the server
    */
   private InputStream sendRequestGetInputStream(
      String msgCode, Element main, InputStream in)
                                           throws PssInternalException
   {
      try
      {
         ClientData data = new ClientData(new Document(main), in);
         ClientRequestor requestor;
         if (m_port != 0)
         {
            requestor = new ClientRequestor(msgCode, m_server, m_port);
         }
         else if (m_isI3fpServer)
         {
            requestor = new ClientRequestor(msgCode);
         }
         else
         {
            // With no port and no I3FP flag, the request is routed by a path built from the server
            // name and the IN product instead of by address and port.
            requestor = new ClientRequestor(
               msgCode,
               "/server_n_code/" + m_server + "/IN");
         }

         // Install-key mode is only ever switched on for the requestor; when the flag is false the
         // requestor keeps its own default.
         if (m_installKeyMode)
         {
            requestor.setInstallKeyMode(true);
         }
         requestor.setEncrypt(m_encrypt);
         // A null folder is passed through when none was set.
         requestor.setEncryptionFolder(m_encryptionFolder);

         if (m_dataLength != null)
         {
            requestor.setDataLength(m_dataLength.intValue());
         }

         ClientData ret = requestor.sendAndReceive(data);
         InputStream retIn = ret.getReturnedInputStream();
         return retIn;
      }
      catch (Exception e)
      {
         InfraException filesException = new InfraException(e,
            "error send request to server (" + m_server + ") service id (" +
                            msgCode + ")");
         // Connection failures get 17612 and all other send failures get 17611, so callers can
         // tell an unreachable server from a failed request.
         if (CommunicationConnectException.isConnectError(e))
         {
            filesException.setErrorNumber(17612);
         }
         else
         {
            filesException.setErrorNumber(17611);
         }
         filesException.setParameter("server", m_server);
         filesException.setParameter("service-id", msgCode);
         throw filesException;
      }
   }

   /**
    * @param serviceId
    *           service id to run
    * @param main
    *           input to send to service
    *
    * @return results
    */
   private Element sendRequestGetXML(
      String serviceId, Element main, InputStream in) throws PssInternalException
   {
      try
      {
         InputStream retIn = sendRequestGetInputStream(serviceId, main, in);

         return new XmlBuilderTraced(retIn).getRoot();
      }
      catch (Exception e)
      {
         InfraException filesException = new InfraException(e,
            "error building xml from server " + m_server
               + " result. service id is " + serviceId);

         // The parameters are added only when 17550 was actually set, that is, when the cause
         // carried no error number of its own.
         if (filesException.setErrorNumberIfNotSet(17550))
         {
            filesException.setParameter("server", m_server);
            filesException.setParameter("service", serviceId);
            filesException.setParameter("error", e.getMessage());
         }
         throw filesException;
      }
   }

   /**
    * get file info. if the file does not exists, an exception will be thrown
    *
    * @param file
    *           file to get information about
    */
   public FileInfo getFileInfo(String file) throws PssInternalException
   {
      return getFileInfo(file, true);
   }

   /**
    * get file info. if the file does not exists and throwExIfNotExists is true,
    * an exception will be thrown
    *
    * @param file
    *           file to get information about
    * @param throwExIfNotExists
    *           true to throw an exception if the file does not exist
    */
   public FileInfo getFileInfo(String file, boolean throwExIfNotExists)
                                                   throws PssInternalException
   {
      Element main = new Element("file-info");
      Element name = new Element(FILE_NAME_ELEMENT).setText(file);
      // Sent on every info request; the server-side meaning of the "1" is defined by the
      // in-file-info service.
      Element ind = new Element("no-indication-check").setText("1");
      main.addContent(name);
      main.addContent(ind);

      Element response = sendRequestGetXML("in-file-info", main, null);
      FileInfo info = new FileInfo(response.getChild("file-info"), throwExIfNotExists);
      return info;
   }

   /**
    * check if the file exists. only return true/false.
    * @param fileName file to check
    * @return true if the file exists, false if not
    * @throws PssInternalException
    */
   public boolean fileExists(String fileName) throws PssInternalException
   {
      FileInfo info = getFileInfo(fileName, false);
      // Because throwExIfNotExists is false, a missing file gives false instead of an exception.
      return info.exists();
   }

   /**
    * transfer a file to the server. if the file exists, it will be overwritten
    *
    * @param localFile
    *           file to transfer from
    * @param toFile
    *           file to transfer to
    */
   private void transferFileToServer(String localFile, String toFile)
                                                   throws PssInternalException
   {
      filePut(localFile, toFile);
   }

   /**
    * transfer a file to the server. if the file exists, it will be overwritten
    *
    * @param input
    *           input stream with the data of the file
    * @param toFile
    *           file to transfer to
    */
   public void transferFileFromStream(InputStream input, String toFile)
                                                   throws PssInternalException
   {
      filePutFromStream(input, toFile);
   }

   /**
    * transfer a file to the server. if the file exists, it will be overwritten
    *
    * @param fileContent
    *           the content of the file
    * @param toFile
    *           file to transfer to
    */
   public void transferFileFromString(String fileContent, String toFile)
                                                   throws PssInternalException
   {
      filePutFromStream(
         new EnhancedString(fileContent).getInputStream(), toFile);
   }

   private void filePutLocal(String localFile, String toFile)
                                                   throws PssInternalException
   {
      File source = new File(localFile);
      // The target path is relative to the current working directory of this process, under
      // "distribution/".
      File target = new File("distribution/" + toFile);

      // don't copy to the same physical file
      if (source.getAbsolutePath().equals(target.getAbsolutePath()))
      {
         // this is the same file.
         return;
      }

      new LocalFilesUtility().copyFile( source, target );
   }

   private void filePut(String localFile, String toFile)
                                                   throws PssInternalException
   {
      if (m_isLocalServer)
      {
         filePutLocal(localFile, toFile);
         return;
      }

      int dataLength;
      FileInputStream in;

      try
      {
         File file = new File(localFile);
         // The length is cast to int, so a file of 2 GB or more gives a wrong, possibly negative,
         // data length.
         dataLength = (int)file.length();
         in = new FileInputStream(localFile);
      }
      catch (FileNotFoundException e)
      {
         throw new InfraException(e, "file " + localFile + " not found");
      }
      try
      {
         // the data length is provided only for the put request
         m_dataLength = Integer.valueOf(dataLength);
         filePutFromStream(in, toFile);
      }
      finally
      {
         // Cleared even when the put throws, otherwise the next request on this handler would be
         // sent with the length of this file.
         m_dataLength = null;
      }
   }

   /**
    * sets the server parameter on a PssInternalException.
    *
    * @param e
    */
   private void updateServerParameter(Exception e)
   {
      if (e instanceof PssInternalException)
      {
         // Only PssInternalException carries parameters; other exceptions are left unchanged.
         PssInternalException original = (PssInternalException)e;

         original.setParameter ( "server", m_server );
      }
   }

   /**
    * transfer a file to the server. if the file exists, it will be overwritten
    *
    * @param toFile
    *           file to transfer to
    * @param in
    *           input stream
    */
   private void filePutFromStream(InputStream in, String toFile)
                                                   throws PssInternalException
   {
      if (m_isLocalServer)
      {
         EnhancedInputStream input = new EnhancedInputStream(in);
         // On the local server the stream is written straight under "distribution/", mirroring
         // where the remote put stores it.
         input.copyToFile("distribution/" + toFile);
         return;
      }

      Element main = new Element("file-put");
      Element name = new Element(FILE_NAME_ELEMENT).setText(toFile);
      Element mode = new Element("open-mode").setText("replace");
      main.addContent(name);
      main.addContent(mode);

      try
      {
         sendRequestGetXmlAndCheckError("in-file-put", main, in);
      }
      catch (Exception e)
      {
         InfraException filesException = new InfraException(e,
            "transfer file to server " + m_server + " failed");
         filesException.setParameter("server", m_server);
         throw filesException;
      }
   }

   private void checkErrorResult(String serviceId, Element result)
                                                  throws PssInternalException
   {
      try
      {
         XmlAnswer.checkNoErrorAllLevels(result);
      }
      catch (Exception e)
      {
         updateServerParameter(e);
         throw new InfraException(e, "error in response of " + serviceId);
      }
   }


   public void updateClassInJar(String jarFile, String classesPath)
      throws PssInternalException
   {
      Element root = new Element("update-class-in-jar");
      root.addContent(new Element("jar-file").setText(jarFile));
      root.addContent(new Element("classes-path").setText(classesPath));
      String msgCode = "in-update-class-in-jar";
      // Always sent to the server, even when it is local.
      sendRequestGetXmlAndCheckError(msgCode, root, null);
   }


   private void sendRequestGetXmlAndCheckError(String msgCode, Element root, InputStream in)
                                                  throws PssInternalException
   {
      Element result = sendRequestGetXML(msgCode, root, in);
      checkErrorResult(msgCode, result);
   }
}
