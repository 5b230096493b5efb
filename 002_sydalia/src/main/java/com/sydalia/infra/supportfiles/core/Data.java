/*
 * Holds the scripts, files, logs and filters taken from support configurations and writes them
 * into a per-server support folder. Each init method fills one part from a registry tree, and
 * several Data objects can be merged with append. File entries that target another server are
 * handed to that server's handler by handleCrossServers. buildSupportFolder then runs the scripts,
 * collects the files and collects the logs in that order, reporting progress after each stage,
 * with the filters applied to both files and logs.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collection;

import org.jdom.Element;

public class Data
   {
   public static final String SUPPORT_PREFIX = "SupportFiles_";
   
   private DataScripts m_scripts = new DataScripts();
   private DataFiles m_files = new DataFiles();
   private DataLogs m_logs = new DataLogs();
   private DataFilters m_filters = new DataFilters();
   private Server m_server = null;
   private String m_instanceName = null;
   
   public Data()
      {
      }

   /**
    * The server and instance name are stored before the parts are filled, so file patterns can be
    * expanded with them.
    */
   public void initFromConfigProduct(Element config, Mode configurationMode, Mode realMode, Server server, String instanceName) throws PssInternalException
      {
      m_server = server;
      m_instanceName = instanceName;

      // JDOM's getChild returns null when the child is absent, and that null is passed on to the
      // append methods as is.
      Element scripts = config.getChild("scripts");
      m_scripts.append(scripts, configurationMode, realMode, m_server, m_instanceName);

      Element files = config.getChild("files");
      m_files.append(files, configurationMode, m_server, m_instanceName);
      }
   
   public void initFromConfigLogs(Element config, Mode mode, Server server) throws PssInternalException
      {
      m_server = server;
      
      m_logs.append(config, mode, m_server);
      }

   public void initFromConfigFilters(Element config, Mode mode, Server server) throws PssInternalException
      {
      m_server = server;

      m_filters.append(config, mode, m_server);
      }

   public void append(DataFile data)
      {
      m_files.append(data);
      }
   
   /**
    * Merges each of the four parts of the other Data into this one; the other object's server and
    * instance name are not copied.
    */
   public void append(Data data)
      {
      if (data == null)
         return;
         
      m_scripts.append(data.m_scripts);
      m_files.append(data.m_files);
      m_logs.append(data.m_logs);
      m_filters.append(data.m_filters);
      }

   /**
    * Only file entries take part in cross-server handling; scripts and logs stay with this server.
    */
   public void handleCrossServers(Collection<ServerHandler> allServers, DbServer myServer) throws PssInternalException
      {
      m_files.handleCrossServers(allServers, myServer);
      }
      
   public void buildSupportFolder(Server server, String supportFolder, ServerHandler handler) throws PssInternalException
      {
      // Example: folder S, proxy alias A and server name N give S/A/N, the root for scripts, files
      // and files/logs.
      String mainFolder = new StringBuffer(supportFolder).append("/").append(server.getDbServer().getProxy().getAlias()).append("/").append(server.getDbServer().getName()).toString();
      SupportUtil.recurseMakeDir(mainFolder);
      long scriptStartTime = System.currentTimeMillis();
      
      // step 1 - scripts
      SupportLogger.fine(new StringBuffer("collecting scripts on ").append(server.getDbServer().getName()).toString());
      UiMessage message = new UiMessage(12107);
      message.setParameter("server", server.getDbServer().getName());
      // Each of the three stages calls updateProgress with 1, reusing the same message with a new
      // code.
      handler.getManager().updateProgress(message, 1);
      String scriptsFolder = new StringBuffer(mainFolder).append("/scripts").toString();
      SupportUtil.recurseMakeDir(scriptsFolder);
      m_scripts.invoke(scriptsFolder, handler);
      SupportLogger.fine(new StringBuffer("finish collecting scripts from ").append(server.getDbServer().getName()).append(" in ").append(System.currentTimeMillis() - scriptStartTime).toString());

      // step 2 - files
      SupportLogger.fine(new StringBuffer("collecting files on ").append(server.getDbServer().getName()).toString());
      message.setCode(12109);
      handler.getManager().updateProgress(message, 1);
      String filesFolder = new StringBuffer(mainFolder).append("/files").toString();
      SupportUtil.recurseMakeDir(filesFolder);
      // Filters are set just before collecting, so any filters merged in through append are in
      // effect.
      m_files.setFilters(m_filters);
      m_files.collect(filesFolder, server);

      // step 3 - logs
      scriptStartTime = System.currentTimeMillis();
      SupportLogger.fine(new StringBuffer("collecting logs on ").append(server.getDbServer().getName()).toString());
      message.setCode(12110);
      handler.getManager().updateProgress(message, 1);
      // The files folder made above is its parent; files/logs itself is not created in this
      // method.
      String logsFolder = new StringBuffer(mainFolder).append("/files/logs").toString();
      m_logs.setFilters(m_filters);
      m_logs.collect("./logs", logsFolder, server);
      SupportLogger.fine(new StringBuffer("finish collecting logs from ").append(server.getDbServer().getName()).append(" in ").append(System.currentTimeMillis() - scriptStartTime).toString());
      
      // Called once per server, after all three stages.
      handler.getManager().updateServerCompletion();
      }
   }
