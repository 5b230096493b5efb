/*
 * Models an installed agent tied to one database instance, which is identified by the host server
 * name, instance name and technology given at construction. getAgent resolves that server through
 * the process proxy, then the instance on that server. It then obtains the agent from an
 * AgentKeyCreator built from this installation's id and the instance id.
 */
package com.sydalia.infra.setup.core.agents;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstalledAgentPerInstance extends InstalledAgent
{
  /**
   * This names the server that hosts the database instance and is separate from the serverName
   * passed to the superclass.
   */
  private String m_instanceServerName;
  private String m_instanceName;
  private TechnologyCode m_instanceTechnology;

  public InstalledAgentPerInstance(SetupProcess setupProcess, 
                                  ProductCode product, InstallationCode installation, String serverName, 
                                  String instanceServerName, String instanceName, TechnologyCode instanceTechnology) throws PssInternalException
  {
    super(setupProcess, product, installation, serverName);
    m_instanceName = instanceName;
    m_instanceServerName = instanceServerName;
    m_instanceTechnology = instanceTechnology;
  }
  @Override
  protected AgentWithStatus getAgent() throws PssInternalException
  {
    // The server must be resolved first, because the instance lookup is scoped to that server
    // together with the technology and instance name.
    DbServer server = DbServer.loadByProxyAndName(getProcess().getProxy(), m_instanceServerName, false, true);
    DbInstance instance = DbInstance.loadByServerTechnologyAndName(server, m_instanceTechnology, m_instanceName, false, true);

    AgentKeyCreator kc = new AgentKeyCreator(getDbInstallation().getId(), instance.getId());
    return kc.getAgent();
  }
}
