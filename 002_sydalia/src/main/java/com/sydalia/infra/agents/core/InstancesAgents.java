/*
 * Indexes agents by the instance ids they are related to and copies environment names from the
 * database onto them. The constructor builds the index from the given agents. updateAgents then
 * runs the GetAgentsEnvironments query and, for each row, adds the row's environment name to every
 * agent indexed under the row's instance id.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.dbms.I3DbResultSetQuery;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class InstancesAgents
{
   /**
    * An agent related to several instances appears in the list of each; for instance ids 4 and 7
    * it is added to both lists.
    */
   private HashMap<Integer, LinkedList<AgentWithStatus>> m_instancesAgents = new HashMap<Integer, LinkedList<AgentWithStatus>>();

   public InstancesAgents(Collection<? extends AgentWithStatus> agents) throws PssInternalException
   {
      for (AgentWithStatus agent : agents)
         loadAgentInstances(agent);
   }

   private void loadAgentInstances(AgentWithStatus agent) throws PssInternalException
   {
      for (int instanceId : agent.getRelatedInstancesIds())
      {
         LinkedList<AgentWithStatus> instanceAgents = m_instancesAgents.get(instanceId);
         if (instanceAgents == null)
         {
            instanceAgents = new LinkedList<AgentWithStatus>();
            m_instancesAgents.put(instanceId, instanceAgents);
         }
         instanceAgents.add(agent);
      }
   }

   public void updateAgents() throws PssInternalException
   {
      I3DbResultSetQuery query = new I3DbResultSetQuery("GetAgentsEnvironments", "in_agents.xml");
      try
      {
         Parameters row;
         while ((row = query.getNextRow()) != null)
            updateAgents(row);
      }
      finally
      {
         // The query is freed even when a row fails and ends the loop early.
         query.free();
      }
   }

   private void updateAgents(Parameters row) throws PssInternalException
   {
      Integer instanceId = row.getParameterValueAsInteger("INSTANCE_ID", true);
      String environmentName = row.getParameterValue("ENVIRONMENT_NAME", true);

      LinkedList<AgentWithStatus> agents = m_instancesAgents.get(instanceId);
      // Rows for instances with no indexed agent are skipped.
      if (agents == null) return;

      for (AgentWithStatus agent : agents)
         agent.setAdditionalEnvironment(environmentName);
   }
}
