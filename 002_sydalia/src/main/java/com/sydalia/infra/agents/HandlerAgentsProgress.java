/*
 * Registers the progress agents service's two request names, "control-agents-init" and
 * "agents-ivp", each mapped to its request class through addRequestType from the ProgressHandler
 * base class. Each class is resolved once and kept in a static field, so later handler instances
 * reuse it.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.requests.RequestAgentsIvp;
import com.sydalia.infra.agents.requests.RequestControlAgents;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
* This class contains handler for progress requests.
*
* @see <code>HandlerAgentsSimple</code>
* @see <code>HandlerAgentsStreaming</code>
*/
public class HandlerAgentsProgress extends ProgressHandler
   {
   public static final String SERVICE_ID = "in-agents-progress";

   private static Class requestControlAgentsClass = null;
   private static Class requestAgentsIvpClass = null;

   public HandlerAgentsProgress() throws PssInternalException
      {
      super();
      }


   
   protected void fillRequestsTable() throws PssInternalException
      {
      Class requestClass;

      requestClass = requestControlAgentsClass;
      if (requestClass == null)
         {
         // An empty array builds no element, and its getClass().getComponentType() is
         // RequestControlAgents itself.
         RequestControlAgents[] request = new RequestControlAgents[0];
         requestControlAgentsClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("control-agents-init", requestClass);

      requestClass = requestAgentsIvpClass;
      if (requestClass == null)
         {
         RequestAgentsIvp[] request = new RequestAgentsIvp[0];
         requestAgentsIvpClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("agents-ivp", requestClass);
      }
   }
