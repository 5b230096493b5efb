package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

//=======================================================================
/**
 * Class of a log file
 */
public class LogData
{

   public static final String LOG_ID = "ID";
   public static final String LOG_FILE = "FILE";
   public static final String LOG_SIZE = "SIZE";
   public static final String LOG_MODIFIED = "TIME";
   public static final String LOG_SERVER_ID = "SERVER_ID";
   public static final String LOG_SERVER_NAME = "SERVER";

   private String m_id;
   private String m_file;
   private long m_size;
   private long m_modifiedTime;
   private boolean m_exists;
   private boolean m_gotInfo;
   private DbServer m_server;

//  =======================================================================
   /**
    * Constructor
    * 
    * @param serversFiles
    *           The retriever of the files, from which we can get to the log file
    * @param agent
    *           The agent of the file
    * @param logId
    *           Id of the log
    * @param logFile
    *           The actual name of the log file
    * @param newServer
    *           The other server, to get this file
    */
//  =======================================================================
   public LogData(
      ServersFiles serversFiles,
      AgentWithStatus agent,
      String logId,
      String logFile,
      String newServer) throws PssInternalException
   {
      // update the server.
      // The db server is not the real server, it is the one that returns the files.
      // This is relevant for non-agents. AKA clusters.
      DbServer agentServer = agent.getServer();
      // A null newServer means the agent's own server returns the file; otherwise the named server
      // is looked up through the agent's proxy.
      if (newServer == null)
         m_server = agentServer;
      else
         m_server = DbServer.loadByProxyAndName(agentServer.getProxy(), newServer, false, true);

      // update the id
      try
      {
         // A non-numeric id throws here and falls through to the fixed "Log File" label below, so
         // the constructor never fails on a bad id.
         int id = Integer.parseInt(logId);
         UiMessage message = new UiMessage(id);
         UiLanguage language = agent.getLanguage();
         m_id = message.getText(language, false);
      }
      catch (Exception e)
      {
         AgentsLogger.getLogger().config("1001605", "cannot translate - ignoring", null, e);
         m_id = "Log File";
      }

      // update the file name
      m_file = logFile;

      m_gotInfo = false;
      // Get the actual file for more information
      FileInfo info;
      try
      {
         // On an InfraException the constructor returns early with m_exists still false, so toXml
         // will return null for this log.
         info = serversFiles.getFileInfo(m_server, m_file);
      }
      catch (InfraException e)
      {
         AgentsLogger.getLogger().fine("error getting file (" + m_file + ") info from server (" + m_server.getName() + ")", e);
         m_gotInfo = false;
         return;
      }

      m_gotInfo = true;

      // A null info is treated the same as a missing file; size and time stay 0 in that case.
      if (info == null || !info.exists())
         m_exists = false;
      else
      {
         m_exists = true;
         m_size = info.getSize();
         m_modifiedTime = info.getModifiedTime();
      }

   }

   //  =======================================================================
   /**
    * Convert self to be a dom element, in order to set to the client
    */
   //  =======================================================================
   public Element toXml() throws PssInternalException
   {

      // If the file does not exists - just don't show it.
      if (!m_exists)
         return null;

      // return the element
      Element log = new Element("row");
      log.addContent(new Element(LOG_ID).setText(m_id));
      log.addContent(new Element(LOG_FILE).setText(m_file));

      // Empty strings keep the TIME and SIZE elements present even when no info was read, so the
      // row always has the same set of children.
      String modified = "";
      String size = "";
      if (m_gotInfo)
      {
         modified = PsDateFormat.formatGMT(m_modifiedTime);
         size = Long.toString(m_size);
      }

      log.addContent(new Element(LOG_MODIFIED).setText(modified));
      log.addContent(new Element(LOG_SERVER_ID).setText(Integer.toString(m_server.getId())));
      log.addContent(new Element(LOG_SERVER_NAME).setText(m_server.getName()));
      log.addContent(new Element(LOG_SIZE).setText(size));

      // IVP is always written as "false" for log rows.
      log.addContent(new Element("IVP").setText(Boolean.toString(false)));

      return log;
   }

}
