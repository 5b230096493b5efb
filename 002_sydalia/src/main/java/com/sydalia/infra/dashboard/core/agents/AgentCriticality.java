/*
 * Computes one criticality per agent and shares the result across all agent dashboard items. The
 * constructor first indexes the server-level agents (BA, OS, network and point) and the focal
 * points, then scans every agent. Each agent gets the criticality of its instance or related
 * instances. The same value is pushed onto the server-level agents of its server, the
 * infrastructure focal point of its proxy and its own product's focal point. When one agent
 * receives several values, the one with the smallest getValue() is kept, so the final table does
 * not depend on scan order.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.dashboard.core.InstanceCriticality;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.sitemap.core.Criticality;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;
import java.util.Map;

public class AgentCriticality
{
 
  /**
   * Maps an agent key (getKey(false)) to the smallest-valued criticality seen so far for that
   * agent.
   */
  private Map<String, Criticality> m_db;
  
  public AgentCriticality(Agents a_agents, InstanceCriticality a_instanceCriticality) throws PssInternalException
  {
    m_db = new HashMap<String, Criticality>();
    // The lookup index must exist before the scan, because dependencies are found by key while
    // agents are still being visited.
    Map<String,AgentWithStatus> quickfind = buildQuickFind(a_agents);
   
    scanAgents(a_agents, quickfind, a_instanceCriticality);
  }


  private void scanAgents(Agents a_agents, Map<String, AgentWithStatus> a_quickFind, 
      InstanceCriticality a_instanceCriticality) throws PssInternalException
  {
    for (AgentWithStatus a_agent : a_agents.getList())
    {
      Criticality criticality = getAgentCriticallity(a_agent, a_instanceCriticality);
      updateCriticality(a_agent, criticality);
      
      // Pass the criticality on to the agents and focal points this agent depends on:
      // the BA, OS, network and point agents of its server, the infrastructure focal point
      // and the focal point of its own product.
      updateDependancy(
            getAgentIdServer(a_agent.getServer(), 
              RegisteredProductInfrastructure.INSTALLATION_BA), 
              criticality, 
             a_quickFind);
      
      updateDependancy(
          getAgentIdServer(a_agent.getServer(), RegisteredProductInsight.INSTALLATION_OS),
          criticality, 
          a_quickFind);
      
      updateDependancy(
          getAgentIdServer(a_agent.getServer(), RegisteredProductInsight.INSTALLATION_NETWORK), 
          criticality, 
          a_quickFind);
      
      updateDependancy(
          getAgentIdServer(a_agent.getServer(), RegisteredProductAlertsPoint.INSTALLATION_POINT),
          criticality, 
          a_quickFind);
      
      updateDependancy(
          getAgentIdFocal(a_agent.getServer(), RegisteredProductInfrastructure.PRODUCT_CODE),
          criticality, 
          a_quickFind);      
      
      updateDependancy(
          getAgentIdFocal(a_agent.getServer(), a_agent.getProductCode()), 
          criticality, a_quickFind);
    }
  }

  
  /**
   * An AgentPerInstance takes its instance's criticality directly. Any other agent takes the
   * smallest-valued criticality among its related instances; for example, values 3, 1 and 2 yield
   * the one with value 1. With no related instances the loop never runs and MEDIUM is returned.
   */
  private Criticality getAgentCriticallity(AgentWithStatus a_agent, InstanceCriticality a_instanceCriticality) throws PssInternalException
  {
    if (a_agent instanceof AgentPerInstance)
    {
      AgentPerInstance agent = (AgentPerInstance) a_agent;
      return a_instanceCriticality.getCriticality(agent.getInstanceId());
    }
    
    // This is not a per instance agent. get the highest criticality of the entire instances 
    // relate to this agent.
    Criticality maxCriticality = null;
    for (Integer instanceId : a_agent.getRelatedInstancesIds())
    {
      Criticality crit = a_instanceCriticality.getCriticality(instanceId);      
      if (maxCriticality == null || maxCriticality.getValue() >= crit.getValue())
      {
        maxCriticality = crit;
      }
    }

    if (maxCriticality != null)
    {
      return maxCriticality;
    }
    
    return Criticality.MEDIUM;
  }
  

  
  /**
   * Builds the key for a server-level agent: server id, underscore, installation code. It must
   * match the keys built in buildQuickFind for the lookup in updateDependancy to hit.
   */
  private String getAgentIdServer(DbServer a_dbServer, InstallationCode a_installationCode)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(a_dbServer.getId());
    buf.append("_");
    buf.append(a_installationCode);
    return buf.toString();
  }
  
  
  /**
   * Builds the key for a focal point from the id of the server's proxy, not of the server, then
   * the product code. All servers of one proxy therefore resolve to the same focal point.
   */
  private String getAgentIdFocal(DbServer a_dbServer, ProductCode a_productCode) throws PssInternalException
  {
    StringBuffer buf = new StringBuffer();
    buf.append(a_dbServer.getProxy().getId());
    buf.append("_");
    buf.append(a_productCode);
    return buf.toString();
  }
  
  
  /**
   * Only focal points and the four server-level installation kinds are indexed, because scanAgents
   * looks up only those kinds. When two agents yield the same key, the later one in the list
   * replaces the earlier one.
   */
  private Map<String, AgentWithStatus> buildQuickFind(Agents a_agents) throws PssInternalException
  {
    Map<String, AgentWithStatus> quickFind = new HashMap<String, AgentWithStatus>();
    String key;
    
    for (AgentWithStatus a_agent : a_agents.getList())
    {      
      if (a_agent.getInstallationCode().equals(InstallationCode.FOCAL.getCode()))
      {
        key = getAgentIdFocal(a_agent.getServer(), a_agent.getProductCode());
        quickFind.put(key, a_agent);
      }
      else
      {
        InstallationCode code = a_agent.getInstallationCode();
        if (! code.equals(RegisteredProductInfrastructure.INSTALLATION_BA) &&
            ! code.equals(RegisteredProductInsight.INSTALLATION_OS) &&
            ! code.equals(RegisteredProductInsight.INSTALLATION_NETWORK) &&
            ! code.equals(RegisteredProductAlertsPoint.INSTALLATION_POINT))
        {
          continue;
        }
        key = getAgentIdServer(a_agent.getServer(), a_agent.getInstallationCode());
        quickFind.put(key, a_agent);
      }
    }
     
    return quickFind;
  }
  
  
  private void updateCriticality(AgentWithStatus a_agent, Criticality a_criticality) throws PssInternalException
  {
    // An existing entry with a smaller or equal value wins; for example, stored 2 with new 3 keeps
    // 2, while new 1 replaces it.
    String key = a_agent.getKey(false);
    Criticality crit = m_db.get(key);
    if (crit != null && crit.getValue() <= a_criticality.getValue())
    {
      return;
    }
    
    m_db.put(key, a_criticality);
  }
  
  
  private void updateDependancy(String a_id, Criticality a_criticality, Map<String, AgentWithStatus> a_quickInfo) throws PssInternalException
  {
    // A dependency key with no indexed agent, such as a server with no OS agent in the list, is
    // ignored.
    AgentWithStatus dependant = a_quickInfo.get(a_id);
    if (dependant != null){updateCriticality(dependant, a_criticality);}
  }
  
  
  /**
   * Returns null for an agent that was not in the list given to the constructor.
   */
  public Criticality getCriticality(AgentWithStatus a_agent) throws PssInternalException
  {
    return m_db.get(a_agent.getKey(false));
  }
  
  
  @Override
  public String toString()
  {
    return m_db.toString();
  }
}
