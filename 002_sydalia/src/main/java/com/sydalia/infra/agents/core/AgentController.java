/*
 * Runs one operation against one agent on a worker thread and holds either the agent's response or
 * the error it threw. run calls doWork, records any Throwable, then marks itself done and wakes
 * every thread waiting on the shared notification object. A caller waits on that object until
 * isFinished is true, then calls addResponse to append either the response XML or a logged error
 * element.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

/**
* This is a thread that controls the way the request is passed
* to the agent and keeps the error information if any.
*
* @see <code>AgentWithStatus</code>
* @see <code>AgentOperation</code>
* @see <code>AgentController</code>
* @see <code>Runnable</code>
*/
public class AgentController implements Runnable
   {
   private AgentWithStatus m_agent = null;
   private AgentOperation m_request = null;
   /**
    * This lock object is shared with the waiting caller. It must not be null, because run
    * synchronizes on it.
    */
   private Object m_notification = null;
   private Element m_requestElement = null;
   private NonInfraAgentsServersDown m_serversDown = null;
   private AgentResponse m_agentResponse = null;
   private boolean m_done = false;
   private Throwable m_error = null;


   public AgentController(AgentWithStatus agent, AgentOperation request, Object notification, Element requestElement,
                          NonInfraAgentsServersDown serversDown)
      {
      m_agent = agent;
      m_request = request;
      m_notification = notification;
      m_requestElement = requestElement;
      m_serversDown = serversDown;
      }


   public void run()
      {
      try
         {
         try
            {
            doWork();
            }
         catch (Throwable e)
            {
            // Catching Throwable keeps a failing agent from ending the thread without being marked
            // done. The error is reported later by addResponse.
            m_error = e;
            }
         }
         finally
         {
         m_done = true;
         synchronized (m_notification)
            {
            m_notification.notifyAll();
            }
         }
      }


   private void doWork() throws PssInternalException
      {
      // The servers-down tracker supplies an alternate response for this agent, which
      // handleRequest receives along with the operation and its XML element.
      m_agentResponse = m_agent.handleRequest(m_request, m_requestElement, m_serversDown.getAlternateResponse(m_agent));
      }


   public boolean isFinished()
      {
      return m_done;
      }


   public void addResponse(Element response) throws PssInternalException
      {
      if (m_error != null)
         {
         Element error = ExceptionHandler.logAndReturnXmlError(m_error, AgentsLogger.getLogger());
         response.addContent(error);
         }
      else
         {
         response.addContent(m_agentResponse.toXml(true));
         }
      }
   }
