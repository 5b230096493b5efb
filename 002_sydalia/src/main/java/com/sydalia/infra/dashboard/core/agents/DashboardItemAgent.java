/*
 * Represents one agent or focal point as a dashboard entry. loadProblem runs a fixed sequence of
 * checks and returns the first problem found. The checks that find a fault, a blocking action item
 * or IVP errors also store a detailed description, which getParameters reports. Criticality comes
 * from the shared AgentCriticality, the status of the infrastructure agent on the same server from
 * the shared infrastructure snapshot, and the category from product or technology plus the
 * agent-or-focal-point kind.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerActionItems;
import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerWarehouseProcessesStatus;
import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardDetailType;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.dashboard.core.DashboardProblem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlUtility;

/** 
 * This dashboard item represent the state of an agent.
 */
public class DashboardItemAgent extends DashboardItemBase
{
  /**
   * Parameter names under which getParameters stores the agent's display values.
   */
  public static final String INSTALLATION_CODE = "installationCode";
  public static final String PRODUCT = "product";  
  public static final String INSTANCE_NAME = "instanceName";
  public static final String ENVIRONMENTS = "environments";  
  public static final String DETAILED_DESCRIPTION = "detailedDescription"; 
  public static final String AGENT_LONG = "agentLong";
  public static final String SERVER_NAME = "serverName";
  
  
  private AgentWithStatus  m_agent;
  /**
   * Copied from the calculation's report-stopped flag. When it is false, a stopped agent is
   * flagged only by the specific cases in getProblemByStatus.
   */
  private boolean          m_reportOnStoppedAgent;
  private Agents           m_allInfraAgents;
  /**
   * Starts empty and is filled only as a side effect of the problem checks. It stays empty unless
   * loadProblem has found a fault, a blocking item or IVP errors.
   */
  private String           m_detailedDescription;
  /**
   * Holds the blocking pending items of all agents; each item narrows them to its own
   * installation.
   */
  private ActionItems      m_allPendingBlockingItems;  
  private AgentCriticality m_agentCriticality;  
  private UserPermissionsManager m_user;
  
  
  public DashboardItemAgent(AgentWithStatus a_agentStatus, 
      Agents a_allInfraAgents, 
      ActionItems a_allPendingBlockingItems,
      AgentCriticality a_agentCriticality,
      DashboardCalculation a_data) throws PssInternalException
  {
    // The proxy id is read through the agent's server, so the agent needs a server with a proxy.
    super(a_data.getLanguage(), a_agentStatus.getProxyAlias(), a_agentStatus.getServer().getProxy().getId(), 
        getDetailType(a_agentStatus), getKey(a_agentStatus));
    
    // The user is kept so that blocking items' HTML can be rendered for that user.
    m_user = a_data.getUser();
    
    m_agent = a_agentStatus;
    
    m_reportOnStoppedAgent = a_data.getReportStopped();
    
    // This is a snapshot of all current infra agent. It is used to quickly figure out the 
    // status of the infra agent this agent depends on.
    m_allInfraAgents = a_allInfraAgents;
    
    m_detailedDescription = "";
    
    m_allPendingBlockingItems = a_allPendingBlockingItems;
    
    m_agentCriticality = a_agentCriticality;
  }
  
  
  /**
   * Agents bound to one instance get the AGENT_WITH_INSTANCE detail type; every other agent gets
   * the plain AGENT type.
   */
  public static DashboardDetailType getDetailType(AgentWithStatus a_agent)
  {
    if (a_agent instanceof AgentPerInstance)
    {
      return DashboardDetailType.AGENT_WITH_INSTANCE;
    }
    
    return DashboardDetailType.AGENT;
  }  
  
  
  private static String getKey(AgentWithStatus a_agent) throws PssInternalException
  {
    StringBuffer key = new StringBuffer();
    key.append(a_agent.getServer().getName());
    key.append("_");
    key.append(a_agent.getProductCode());
    key.append("_");
    key.append(a_agent.getInstallationCode());
    key.append(getDisplayInstance(a_agent));
    return key.toString();
  }  
  
  
  /**
   * An empty display instance name adds nothing, so the keys of agents without an instance end
   * with the installation code.
   */
  private static String getDisplayInstance(AgentWithStatus a_agent)
  {
    if (a_agent.getDisplayInstanceName().length() == 0)
    {
      return "";
    }

    StringBuffer buf = new StringBuffer();
    buf.append("_");
    buf.append(a_agent.getDisplayInstanceName());
    return buf.toString();
  }  
  

  public Parameters getParameters(Object a_configuration) throws PssInternalException
  {
    Parameters params = super.getParameters(a_configuration);
    
    // AGENT_LONG combines display product and display installation as product/installation.
    StringBuffer buf = new StringBuffer();
    buf.append(m_agent.getDisplayProduct(false));
    buf.append("/");
    buf.append(m_agent.getDisplayInstallation());
    
    params.setParameter(AGENT_LONG, buf.toString());
    params.setParameter(INSTANCE_NAME, m_agent.getDisplayInstanceName());
    params.setParameter(SERVER_NAME, m_agent.getServer().getName());
    params.setParameter(ENVIRONMENTS, m_agent.getDisplayEnvironments());
    
    params.setParameter(PRODUCT, m_agent.getProductCode());
    params.setParameter(INSTALLATION_CODE, m_agent.getInstallationCode());
    params.setParameter("key", m_agent.getKey(false));
   
    params.setParameter(DETAILED_DESCRIPTION, XmlUtility.
        replaceControlWithString(m_detailedDescription, 1));
   
    return params;
  }
  
  
  protected DashboardProblem loadProblem() throws PssInternalException
  {
    // The following functions are invoked according to predefined priorities.
    // Will return the first problem detected.
    
    DashboardProblem problem;
   
    // Is reporting on stopped agent required ?
    if (m_reportOnStoppedAgent)
    {
      // The stopped check runs only when stopped agents are to be reported, and it then takes
      // precedence over all other checks.
      problem = getProblemAgentStopped();
      if (problem != null){return problem;}
    }
    
    // Problems of the infrastructure agent on the same server outrank this agent's own status.
    problem = getProblemByInfraAgent();
    if (problem != null){return problem;}
    
    problem = getProblemByStatus();
    if (problem != null){return problem;}
    
    problem = getProblemByBlockingActionItem();
    if (problem != null){return problem;}
    
    problem = getProblemByIvp();
    if (problem != null){return problem;}    
    
    return DashboardProblem.COMPONENT_OK;
  }


  private DashboardProblem getProblemAgentStopped() throws PssInternalException
  {
    if (m_agent.getStatus().getAgentStatus().equals(AgentStatus.STOP))
    {
      return DashboardProblem.AGENT_STOPPED;
    }
    
    return null;
  }
  

  private DashboardProblem getProblemByInfraAgent() throws PssInternalException
  {    
    // Agents of the infrastructure product skip this check.
    if (RegisteredProductInfrastructure.PRODUCT_CODE.equals(m_agent.getProductCode()))
    {
      return null;
    }
    
    // The first infrastructure agent listed for this agent's server stands for the dependency. Its
    // FAULT, BROKEN, UNKNOWN and STOP states map to the DEPENDS_BA problems, and any other state
    // maps to none.
    AgentWithStatus infra = m_allInfraAgents.filterByServer(
        m_agent.getServer().getId()).getList().getFirst();

    AgentStatus status = infra.getStatus().getAgentStatus();
    if (status == AgentStatus.FAULT){return DashboardProblem.DEPENDS_BA_FAULT;}
    if (status == AgentStatus.BROKEN){return DashboardProblem.DEPENDS_BA_BROKEN;}
    if (status == AgentStatus.UNKNOWN){return DashboardProblem.DEPENDS_BA_UNKNOWN;}
    if (status == AgentStatus.STOP){return DashboardProblem.DEPENDS_BA_STOPPED;}
    
    return null;
  }  
  
  
  private DashboardProblem getProblemByStatus() throws PssInternalException
  {
    // Has the agent status been loaded ?
    if (m_agent.getStatus().getStatusTime() == 0)
    {
      // The agent status has not been loaded yet.
      return null;
    }
      
    // Check the status of the agent
    AgentStatus status = m_agent.getStatus().getAgentStatus();
    
    // FAULT and BROKEN also store the agent's diagnostic as the detailed description; UNKNOWN
    // stores nothing.
    if (status.equals(AgentStatus.FAULT))
    {
      getDiagnostic();
      return DashboardProblem.AGENT_FAULT;
    }
    
    if (status.equals(AgentStatus.BROKEN))
    {
      getDiagnostic();
      return DashboardProblem.AGENT_BROKEN;
    }    

    if (status.equals(AgentStatus.UNKNOWN))
    {
      return DashboardProblem.AGENT_UNKNOWN;
    }    
    
    // A stopped agent is a problem here only for the PW product, the BA installation or the
    // infrastructure product. An agent matching both BA and infrastructure gets BA_STOPPED because
    // that check comes first, and other stopped agents fall through to the later checks.
    if (status.equals(AgentStatus.STOP))
    {
      if (RegisteredProductPw.PRODUCT_CODE.equals(m_agent.getProductCode()))
      {
        return DashboardProblem.PW_FOCAL_STOPPED;
      }
      
      if (RegisteredProductInfrastructure.INSTALLATION_BA.equals(m_agent.getInstallationCode()))
      {
        return DashboardProblem.BA_STOPPED;
      }

      if (RegisteredProductInfrastructure.PRODUCT_CODE.equals(m_agent.getProductCode()))
      {
        return DashboardProblem.I3_FOCAL_STOPPED;
      }      
    }
      
    return null;
  }
  
  
  /**
   * When the status carries no diagnostic, a fixed 'no diagnostic' message is used in its place.
   */
  private void getDiagnostic() throws PssInternalException
  {
    UiMessage diagnostic = m_agent.getStatus().getDiagnostic();    
    if (diagnostic == null)
    {
      // As a fallback, create a diagnostic message with the content "no diagnostic".
      diagnostic = new UiMessage(17984, "no diagnostic");
    }
    
    m_detailedDescription = diagnostic.getText(getLanguage(), true);
  }  
  
  
  private DashboardProblem getProblemByIvp() throws PssInternalException
  {    
    if (m_agent.getIvpTime() == 0)
    {
      // The IVP was not loaded yet.
      return null;
    }
    
    // Filtering happens before the size check, so an agent whose only IVP errors carry the dropped
    // codes reports no problem.
    UiMessages messages = m_agent.getIvpErrorsAsMessages();
    filterMessages(messages);
    if (messages.size() == 0)
    {
      // The list of ivp errors is empty - no problems were detected.
      return null;
    }
    
    // The text of the remaining messages becomes the detailed description.
    m_detailedDescription = messages.getText(getLanguage(), true);
    
    return DashboardProblem.IVP_ERRORS;    
  }  
  
  
  private void filterMessages(UiMessages a_messages)
  {
    // Drop IVP messages that are not reported on the dashboard.
    a_messages.removeByCode(AnalyzerActionItems.INCOMPLETE_ACTION_ITEMS_NON_BLOCKING);
    a_messages.removeByCode(AnalyzerWarehouseProcessesStatus.WAREHOUSE_PROCESS_FAILED);
  }    
    
  
  /**
   * Is there a blocking action item that is related to this agent ?
   */
  private DashboardProblem getProblemByBlockingActionItem() throws PssInternalException
  {
    // Matching is by installation id, so every blocking item of this agent's installation counts.
    // Their HTML, rendered for the current user, is concatenated in list order into the detailed
    // description.
    ActionItems relevantBlockingItems = 
        m_allPendingBlockingItems.filterByInstallationId(m_agent.getInstallation().getId());
    
    if (relevantBlockingItems.getSize() == 0)
    {
      return null;
    }
    
    StringBuffer buf = new StringBuffer();
    for (ActionItem item : relevantBlockingItems.getItems())
    {
      buf.append(item.getHtml(getLanguage(), m_user));  
    }
    
    m_detailedDescription = buf.toString();
    
    return DashboardProblem.AGENT_BLOCKING_ACTION_ITEM;
  }
  


  @Override protected Criticality loadCriticality() throws PssInternalException
  {
    // The shared table already holds the smallest-valued criticality from this agent's own
    // instances and from every agent that depends on it.
    return m_agentCriticality.getCriticality(m_agent);
  }


  @Override
  protected String loadCategory() throws PssInternalException
  {
    // Builds '<PW product name, technology, or translated none> - <translated focalpoints or
    // agents>'. The second part depends on whether the installation code equals the FOCAL code's
    // string form.
    String category;
    
    if (RegisteredProductPw.PRODUCT_CODE.equals(m_agent.getProductCode()))
    {
      // For PW all agents are treated as part of the entire product, and not as part of a particular technology.
      category = m_agent.getProductCode().getResourceText(getLanguage());
    }
    else if (m_agent.getTechnologyCode() != null)
    {
      category = m_agent.getTechnologyCode().getResourceText(getLanguage());
    }
    else
    {
      category = new UiMessage(17980).getText(getLanguage(), false);
    }

    StringBuffer buf = new StringBuffer();
    buf.append(category);
    buf.append(" - ");
    category = buf.toString();
      
    // Is this an agent or a focal point ?
    if (m_agent.getInstallationCode().equals(InstallationCode.FOCAL.toString()))
    {
      buf = new StringBuffer();
      buf.append(category);
      // Translate the string 'Focalpoints' to the current language.
      buf.append(new UiMessage(17981, "focalpoints").getText(getLanguage(),false));
      category = buf.toString();
    }
    else
    {
      buf = new StringBuffer();
      buf.append(category);
      // Translate the string 'Agents' to the current language.
      buf.append(new UiMessage(17982, "agents").getText(getLanguage(),false));
      category = buf.toString();
    }
    
    return category;
  }


  @Override
  public String toString()
  {
    return m_agent.toString();
  }

  @Override
  protected String getItemDescription() throws PssInternalException
  {
    String description = m_agent.getAgentDescription(getLanguage());
    return description;
  }  
}
