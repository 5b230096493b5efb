/*
 * Registers the streaming agents service's two request names, "get-agents" and "get-column-list",
 * with their request classes, and reports through isStreamingMode that this handler runs in
 * streaming mode. The classes are resolved once and cached in static fields shared by all
 * instances.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.requests.RequestGetAgents;
import com.sydalia.infra.agents.requests.RequestGetColumnFiltered;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
* This class is responsible for handling the streaming
* agents request.
*
* @see <code>HandlerAgentsSimple</code>
* @see <code>HandlerAgentsProgress</code>
*/
public class HandlerAgentsStreaming extends Handler
   {
   public static final String SERVICE_ID = "in-agents-streaming";

   private static Class requestGetColumnFilteredClass = null;
   private static Class requestGetAgentsClass = null;

   public HandlerAgentsStreaming() throws PssInternalException
      {
      super();
      }
      

   /**
   * This method just indicates that we're in streaming mode.
   *
   * @see <code>Handler</code>
   */
   public boolean isStreamingMode()
      {
      return true;
      }


   protected void fillRequestsTable() throws PssInternalException
      {
      Class requestClass;
      
      // On the first call the slot is still null, so the class is resolved and stored before it is
      // registered.
      requestClass = requestGetAgentsClass;
      if (requestClass == null)
         {
         RequestGetAgents[] request = new RequestGetAgents[0];
         requestGetAgentsClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("get-agents", requestClass);

      requestClass = requestGetColumnFilteredClass;
      if (requestClass == null)
         {
         RequestGetColumnFiltered[] request = new RequestGetColumnFiltered[0];
         requestGetColumnFilteredClass = requestClass = request.getClass().getComponentType();
         }
      // The request name "get-column-list" is bound to RequestGetColumnFiltered, so the name and
      // the class name differ, and searching for either one alone finds only one side.
      addRequestType("get-column-list", requestClass);
      }      
   }
