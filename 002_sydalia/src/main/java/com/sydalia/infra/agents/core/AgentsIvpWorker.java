/*
 * Pool item that sends one IVP operation to a single agent and keeps the agent's response for
 * AgentsIvp to read after the worker has finished.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperationIvp;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.taskpools.RunnableListItem;

public class AgentsIvpWorker extends RunnableListItem
{
   private AgentWithStatus m_agent;
   private AgentResponseIvp m_response;

   public AgentsIvpWorker(AgentWithStatus agent)
   {
      m_agent = agent;
   }

   @Override
   protected void doWork() throws Exception
   {
      // The response is stored before the error check, so getResponse returns it even when doWork
      // throws; a result error is rethrown as InfraException so the pool records it as this item's
      // error.
      AgentOperationIvp operation = new AgentOperationIvp();
      m_response = (AgentResponseIvp)m_agent.handleRequest(operation, null, null);
      Throwable e = m_response.getResultError();
      if (e != null) throw new InfraException(e, "error in ivp");
   }

   public AgentWithStatus getAgent()
   {
      return m_agent;
   }

   public AgentResponseIvp getResponse()
   {
      return m_response;
   }
}
