package com.sydalia.infra.setup.core.recommend;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.api.RecommendLogger;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A recommendation to install another instance that an installed instance points at (its
 * source), kept in the install-recommend table until the user installs or ignores it. A subclass
 * finds what to recommend in its constructor and sets it with setRecommendData; add() stores it,
 * unless the instance is monitored already or was recommended already.
 */
public abstract class RecommendAbstract {

  private DbInstance m_sourceInstance = null;
  private TechnologyCode m_technology = null;
  private String m_serverName;
  private String m_instanceName;
  private Parameters m_parameters;
  /**
   * False unless a subclass sets it: the server name is then taken as given.
   */
  private boolean m_locateServer = false;

  /**
   * @return the resource of the text that tells why the instance is recommended
   */
  protected abstract int getReasonResource() throws PssInternalException;

  /**
   * Recommendations start only from a plain install, not from an edit, an uninstall, or a server
   * rename or relocation.
   */
  protected boolean isRecommendStartAllowed(SetupProcess process) throws PssInternalException {
    // Edits, uninstalls and other modes are not SetupModeInstall and start nothing.
    if (!(process.getMode() instanceof SetupModeInstall)) {
      return false;
    }
    // An install that reruns a server rename or move starts no recommendation.
    return !ServerOperationMode.produce(process.getParameters()).isAllowRerun();
  }

  /**
   * @param locateServer whether the server is given by its full name (or address), to be found
   *          among the servers of the source's proxy
   */
  protected void setLocateServer(boolean locateServer) {
    m_locateServer = locateServer;
  }

  /**
   * Called from a subclass constructor. Until it is called, the technology stays null and add()
   * does nothing.
   */
  protected void setRecommendData(DbInstance sourceInstance, TechnologyCode technology, String serverName, String instanceName, Parameters parameters)
      throws PssInternalException {
    m_sourceInstance = sourceInstance;
    m_technology = technology;
    m_serverName = serverName;
    m_instanceName = instanceName;
    m_parameters = parameters;
  }

  public void add() throws PssInternalException {
    // No technology means the constructor returned before setRecommendData, so there is nothing to
    // store.
    if (m_technology == null) {
      return;
    }
    DbProxy proxy = m_sourceInstance.getProxy();
    String serverName = m_serverName;
    // A located server's stored name replaces the given full name. When no server matches, the
    // given name is kept as it is.
    if (m_locateServer) {
      DbServer server = DbServer.loadByProxyAndFullName(proxy, m_serverName, true, false);
      if (server != null) {
        serverName = server.getName();
      }
    }

    // The duplicate checks below and the new row all use the same resolved server name.
    String description = m_technology.getCode() + " instance " + m_instanceName + " on " + serverName;
    if (DbInstance.loadByProxyServerTechnologyAndName(proxy, serverName, m_technology, m_instanceName, false, false) != null) {
      RecommendLogger.getLogger().fine("not recommending " + description + ", it is monitored already");
      return;
    }
    // A recommendation from the same source for the same technology, server and instance is stored
    // once.
    if (DbInstallRecommend.load(m_sourceInstance.getId(), m_technology, serverName, m_instanceName, false) != null) {
      RecommendLogger.getLogger().fine("not recommending " + description + ", it is recommended already");
      return;
    }

    DbInstallRecommend recommend = new DbInstallRecommend();
    recommend.setReason(getReasonResource());
    recommend.setSourceInstance(m_sourceInstance.getId());
    recommend.setTechnology(m_technology);
    recommend.setServerName(serverName);
    recommend.setInstanceName(m_instanceName);
    // A null parameter set is stored as an empty one.
    recommend.setParameters(m_parameters == null ? new Parameters() : m_parameters);
    // A new recommendation starts out not ignored.
    recommend.setIgnore(false);
    recommend.add();
    RecommendLogger.getLogger().fine("recommended " + description);
  }
}
