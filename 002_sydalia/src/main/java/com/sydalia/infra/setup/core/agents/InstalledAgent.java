package com.sydalia.infra.setup.core.agents;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.agents.Agent;
import com.sydalia.shared.util.agents.AgentKeyCreator;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The agent of an installation that a setup lays down on a server, which the setup starts after
 * installing and stops before uninstalling.
 */
public class InstalledAgent
{
  private SetupProcess m_process;
  private ProductCode m_product;
  private InstallationCode m_installation;
  private String m_serverName;

  public InstalledAgent(SetupProcess setupProcess, ProductCode product, InstallationCode installation, String serverName) throws PssInternalException
  {
    m_process = setupProcess;
    m_product = product;
    m_installation = installation;
    m_serverName = serverName;
  }

  protected SetupProcess getProcess()
  {
    return m_process;
  }

  /**
   * @return the installation of the agent, which must exist
   */
  public DbInstallation getDbInstallation() throws PssInternalException
  {
    // The server and the installation are looked up anew on each call, so every start or stop uses
    // what is recorded at that moment.
    DbServer server = DbServer.loadByProxyAndName(m_process.getProxy(), m_serverName, false, true);
    return DbInstallation.loadByServerProductAndType(server, m_product, m_installation, true, true);
  }

  protected AgentWithStatus getAgent() throws PssInternalException
  {
    // The agent is keyed by the id of its installation.
    return new AgentKeyCreator(getDbInstallation().getId()).getAgent();
  }

  /**
   * Checks that the agent can be found.
   */
  public void load() throws PssInternalException
  {
    // Failing to find the server, the installation or the agent shows here as an exception, before
    // any start or stop is tried.
    getAgent();
  }

  /**
   * @param wait wait until the agent is up (the user may retry or skip in GUI mode)
   */
  public void start(boolean wait) throws PssInternalException
  {
    Agent agent = new Agent(getAgent());
    if (wait)
      agent.startAndWaitForStatusGuiWrapper(m_process.getGuiApi(), 0);
    else
      agent.start(m_process.getGuiApi());
  }

  /**
   * @param wait wait until the agent is down (the user may retry or skip in GUI mode)
   */
  public void stop(boolean wait) throws PssInternalException
  {
    Agent agent = new Agent(getAgent());
    if (wait)
      agent.stopAndWaitForStatusGuiWrapper(m_process.getGuiApi(), 0);
    else
      agent.stop(m_process.getGuiApi());
  }
}
