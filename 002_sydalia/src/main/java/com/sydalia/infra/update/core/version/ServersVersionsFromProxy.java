/*
 * Fetches every server's version text and status from the main module with a
 * "get-servers-versions" request, and only off the main thread. When a backup path is given, each
 * successful response is written to that file, and a later connection failure reads the file back
 * instead. The response rows are parsed into two maps keyed by server id, and the query methods
 * read those maps: the focal server's version, whether any status is not up to date, and the
 * version of a given server.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

/** versions of servers as retrieved by request from the main module */
public class ServersVersionsFromProxy
{
  /**
   * Version text keyed by server id, filled in the same loop as m_serversStatus, so both maps hold
   * the same ids.
   */
  private HashMap<Integer, String> m_serversVersions;
  private HashMap<Integer, ServerStatus> m_serversStatus;

  /** constructor */
  public ServersVersionsFromProxy() throws PssInternalException
  {
    // With no backup path, a failed request is always rethrown and no copy of the response is
    // kept.
    this(null);
  }

  public ServersVersionsFromProxy(String pathForBackup) throws PssInternalException
  {
    // Construction must run off the main thread, the opposite of the check made by
    // ServersVersions.
    MainThread.verifyNotMainThread();
    m_serversVersions = new HashMap<Integer, String>();
    m_serversStatus = new HashMap<Integer, ServerStatus>();
    loadVersions(pathForBackup);
  }

  private void loadVersions(String pathForBackup) throws PssInternalException
  {
    Element response = getVersionsXml(pathForBackup);
    loadVersions(response);
  }

  private Element getVersionsXml(String pathForBackup) throws PssInternalException
  {
    try
    {
      Requestor requestor = new Requestor("in-update-simple", "/main");
      requestor.addRequest("get-servers-versions");
      requestor.sendRequests();
      // Only the first response of the sent requests is used.
      Element response = requestor.getFirstResponse();
      // The saved copy lets a later connection failure fall back to this response; if writing it
      // throws, the catch below handles that like a failed request.
      if (pathForBackup != null)
      {
        XmlPrinter responseXml = new XmlPrinter(response);
        responseXml.print(pathForBackup);
      }
      return response;
    } catch (Exception e)
    {
      // The fallback needs a backup path, an existing file and a connection error; any other
      // failure is wrapped and rethrown.
      if (canUseBackup(pathForBackup, e))
      {
        UpdateLogger.config("1000043", "using cached result", null, null, e);
        XmlBuilder forBackup = new XmlBuilder(pathForBackup);
        return forBackup.getRoot();
      } else
      {
        throw new InfraException(e, "error getting version");
      }
    }
  }

  private boolean canUseBackup(String pathForBackup, Exception e)
  {
    if (pathForBackup == null)
    {
      return false;
    }
    if (!(new File(pathForBackup)).exists())
    {
      return false;
    }
    if (!CommunicationConnectException.isConnectError(e))
    {
      // this is another error. we want to know about it
      return false;
    }
    return true;
  }

  /** load versions and statuses from the response */
  private void loadVersions(Element response) throws PssInternalException
  {
    UpdateLogger.fine("proxy versions response " + new XmlPrinter(response));
    // Rows are read from the "rowset" child; if two rows carry the same id, the later row's
    // version and status replace the earlier ones.
    for (Element child : XmlUtility.getChildren(response.getChild("rowset"), "row"))
    {
      int id = XmlUtility.getChildTextMandatoryAsInt(child, "id");
      String version = XmlUtility.getChildTextMandatory(child, "version");
      String status = XmlUtility.getChildTextMandatory(child, "status-code");
      m_serversVersions.put(id, version);
      m_serversStatus.put(id, ServerStatus.produce(status));
    }
  }

  /** retrieve focal version */
  public String getFocalVersion() throws PssInternalException
  {
    DbServer focalServer = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getServer();
    // Gives null when no row had the focal server's id, unlike getServerVersion, which throws.
    return m_serversVersions.get(focalServer.getId());
  }

  /** is action required on at least one server?? */
  public boolean isActionRequired()
  {
    // With no rows at all, the loop never runs and the result is false.
    for (ServerStatus status : m_serversStatus.values())
    {
      if (status.isUpToDate())
      {
        // up to date
      } else
      {
        return true;
      }
    }
    return false;
  }

  /** retrieve version of the specified server */
  public UpdateVersion getServerVersion(DbServer dbServer) throws PssInternalException
  {
    String version = m_serversVersions.get(dbServer.getId());
    if (version == null)
    {
      throw new InfraException(null, "missing version for " + dbServer.getNiceDescription());
    }
    return new UpdateVersion(version);
  }

}
