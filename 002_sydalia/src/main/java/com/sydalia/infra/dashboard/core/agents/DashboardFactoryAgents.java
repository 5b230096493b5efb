/*
 * Builds one DashboardItemAgent per agent the current user may see. Blocking action items, agent
 * criticalities and infrastructure agents are all taken from the full unfiltered data. An item can
 * therefore be affected by agents or items outside the user, proxy or environment view. Only the
 * list of agents to display is narrowed by user, then by proxy and environment when set.
 */
package com.sydalia.infra.dashboard.core.agents;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.dashboard.core.DashboardCalculation;
import com.sydalia.infra.dashboard.core.DashboardFactoryBase;
import com.sydalia.infra.dashboard.core.DashboardItemBase;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class DashboardFactoryAgents implements DashboardFactoryBase
{

  @Override public LinkedList<DashboardItemBase> produce(DashboardCalculation a_data) throws
      PssInternalException
  {
    ActionItems blockingItems = a_data.getPendingItems().filterByBlocking(true);
    // Built once and shared by all items, since building it scans every agent.
    AgentCriticality criticality = 
        new AgentCriticality(a_data.getAgents(), a_data.getInstanceCriticality());

    LinkedList<DashboardItemBase> list = new LinkedList<DashboardItemBase>();
    
    
    // pick the entire list of infra agents
    Agents infraAgents = 
        a_data.getAgents().filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE);
   
    Agents agents = a_data.getAgents().filterByUser(a_data.getUser());
    
    if (a_data.getProxy() != null)
    {
      agents = agents.filterByProxy(a_data.getProxy().getId());
    }

    if (a_data.getEnvironment() != null)
    {
      // Environment filtering needs the servers of that environment loaded alongside the agents.
      DbServers servers = DbServers.loadByEnvironment(a_data.getEnvironment());
      agents = agents.filterByEnvironment(a_data.getEnvironment(), servers);
    }
    
    for (AgentWithStatus agent : agents.getList())
    {
      list.add(new DashboardItemAgent(agent, infraAgents, blockingItems, criticality, a_data)); 
    }
    
    return list;
  }
}
