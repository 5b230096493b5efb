package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;

/**
 * An agent in the order that a control request handles the agents in.
 */
public class AgentsGroupItem
{
   /**
    * The agent as given at construction; the item never replaces it.
    */
   private AgentWithStatus m_agent;

   public AgentsGroupItem(AgentWithStatus agent)
   {
      m_agent = agent;
   }

   public AgentWithStatus getAgent()
   {
      return m_agent;
   }
}
