package com.sydalia.infra.update.core.version;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;

import org.jdom.Element;

/** version of server */
public class ServerVersion implements InterfaceObjectWithParameters
{
  public static final String VERSION = "version";
  public static final String UPDATE = "update";
  public static final String STATUS_CODE = "status-code";
  public static final String STATUS_DESCRIPTION = "status-text";
  public static final String FAILED = "failed";
  public static final String NAME = "name";
  public static final String PROXY_ALIAS = "proxy";
  public static final String ID = "id";

  private UpdateVersion m_version;
  private Update m_update;
  private ServerStatus m_status;
  private boolean m_failed;
  private DbServer m_server;
  private long m_updateTime;

  /** constructor from version */
  public ServerVersion(UpdateVersion version, DbInstallation dbInstallation) throws PssInternalException
  {
    m_server = dbInstallation.getServer();
    m_updateTime = dbInstallation.getUpdateTime();
    m_version = version;
    m_update = null;
    m_status = ServerStatus.UP_TO_DATE_STAGING;
    m_failed = false;
  }

  /** update */
  public void update(ServerUpdatePair newerRecord) throws PssInternalException
  {
    // A failed installation stays on its version and record until a later record reports it up to
    // date or failed again; a pending request for another package is ignored.
    if (m_failed && !newerRecord.getStatus().isUpToDate() && !newerRecord.isFailed())
    {
      // if this installation failed to be updated, ignore request to update to another package
      return;
    }

    // The target version comes from the update manifest; a record whose update is not an upgrade
    // yields null here.
    UpdateVersion upgradeVersionForClient = newerRecord.getUpdate().getManifest().getVersions().getI3UpgradeVersion();
    // Records are fed oldest to newest, so a record for a version below the current one must not
    // roll the server back.
    if (m_version.isHigherThan(upgradeVersionForClient))
    {
      // the client was already at higher version
      return;
    }
    if (!newerRecord.getUpdate().getManifest().getVersions().appliesTo(m_version))
    {
      // the client version is not relevant for this record
      return;
    }
    // Update, status, failure flag and time are taken from the record even when the version stays,
    // so a pending apply shows its package.
    m_update = newerRecord.getUpdate();
    m_status = newerRecord.getStatus();
    m_failed = newerRecord.isFailed();
    m_updateTime = newerRecord.getUpdateTime();

    // Only a record that is up to date or failed moves the version to the target; a pending record
    // keeps the installed version.
    if (newerRecord.getStatus().isUpToDate() || newerRecord.isFailed())
    {
      // if the client is up to date - the version is now updated to the required version
      m_version = upgradeVersionForClient;
    }
  }

  /** retrieve the version */
  public UpdateVersion getVersion()
  {
    return m_version;
  }

  /** print it - for user */
  public void print(PrintStream print, UiLanguage language) throws PssInternalException
  {
    XmlPrinter asXml = new XmlPrinter(toXml(language));
    asXml.print(print);
  }

  // ==========================================================================
  // InterfaceObjectWithParameters
  // ==========================================================================

  /** retrieve parameters interface (uses ui language given as configuration) */
  public Parameters getParameters(Object configuration) throws PssInternalException
  {
    UiLanguage language = (UiLanguage) configuration;
    Parameters retVal = new Parameters();
    // Parameter names double as XML element names read back by the proxy side, which expects id,
    // version and status-code.
    retVal.setParameter(STATUS_DESCRIPTION, m_status.getResourceText(language));
    retVal.setParameter(FAILED, m_failed);
    retVal.setParameter(ID, m_server.getId());
    retVal.setParameter(NAME, m_server.getName());
    retVal.setParameter(PROXY_ALIAS, m_server.getProxy().getAlias());
    retVal.setParameter(STATUS_CODE, m_status);
    // A server with no update record reports an empty update id rather than null.
    if (m_update == null)
      retVal.setParameter(UPDATE, "");
    else
      retVal.setParameter(UPDATE, m_update.getId().toString());
    retVal.setParameter(VERSION, m_version.toString());
    return retVal;
  }

  // ==========================================================================
  // info
  // ==========================================================================

  /** retrieve xml for this object */
  public Element toXml(UiLanguage language) throws PssInternalException
  {
    return ParametersXml.toXml(getParameters(language), "row", XmlSyntax.ROWSET);
  }

  /** does this server need an action?? */
  public boolean isActionRequired() throws PssInternalException
  {
    if (m_status.isUpToDate())
    {
      return false;
    } else
    {
      return true;
    }
  }

  /** retrieve the status of the server */
  public ServerStatus getStatus()
  {
    return m_status;
  }

  /** retrieve the db server */
  public DbServer getServer()
  {
    return m_server;
  }

  /** retrieve the update which set this version, if any */
  public Update getUpdate()
  {
    return m_update;
  }

  /** nice string */
  @Override
  public String toString()
  {
    try
    {
      // Falls back to the server id if building the text throws, so logging a version never fails.
      return m_server.getName() + " version(" + m_version + ") update(" + m_update + ") status(" + m_status + ") failed(" + m_failed + ")";
    } catch (Exception e)
    {
      return Integer.toString(m_server.getId());
    }
  }

  /**update status to something else**/
  public void setStatus(ServerStatus status)
  {
    m_status=status;
  }
  
  /**convert to server/update pair as in servers grid*/
  public ServerUpdatePair toServerUpdatePair(String upgradeVersion) throws PssInternalException
  {
    // The pair keeps the stored status unless an upgrade version is given, which then decides
    // status by comparison alone.
    ServerUpdatePair serverUpdatePair=new ServerUpdatePair(getServer(),getStatus(),getUpdate(),m_updateTime);
    if(upgradeVersion!=null)
    {
      UpdateVersion relatedUpdateVersion=new UpdateVersion(upgradeVersion);
      // Equal counts as up to date, for example 1.2.3 against upgrade 1.2.3.
      if(m_version.isHigherOrEqualThan(relatedUpdateVersion))
        serverUpdatePair.setStatus(ServerStatus.UP_TO_DATE_STAGING);
      else
        serverUpdatePair.setStatus(ServerStatus.APPLY_REQUIRED);
    }
    return serverUpdatePair;
  }  

}
