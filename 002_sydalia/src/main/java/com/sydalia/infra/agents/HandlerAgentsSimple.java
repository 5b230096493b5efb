/*
 * Registers the simple agents service's seven request names, from "perform-agent-request" to
 * "ivp-analyzer", each mapped to a class through addRequestType from the Handler base class. Six
 * of them map to classes from the requests package, and "update-agents-cache" maps to
 * ProxyAgentsUpdater. Every class is resolved once on first use and kept in a static field shared
 * by all instances. Each later fillRequestsTable call reuses the stored value.
 */
package com.sydalia.infra.agents;

import com.sydalia.infra.agents.core.tasks.ProxyAgentsUpdater;
import com.sydalia.infra.agents.requests.RequestAgentDetails;
import com.sydalia.infra.agents.requests.RequestGetAgentsScript;
import com.sydalia.infra.agents.requests.RequestGetAgentsStatus;
import com.sydalia.infra.agents.requests.RequestGetLogFileData;
import com.sydalia.infra.agents.requests.RequestIvpAnalyzer;
import com.sydalia.infra.agents.requests.RequestPerformAgentRequest;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
* This class is implements the handler for simple requests.
*
* @see <code>Handler</code>
* @see <code>HandlerAgentsProgress</code>
* @see <code>HandlerAgentsStreaming</code>
*/
public class HandlerAgentsSimple extends Handler
   {
   public static final String SERVICE_ID = "in-agents-simple";

   /**
    * These are static cache slots, one per registered class. Each starts null and is set the first
    * time fillRequestsTable resolves that class, after which every handler instance reuses it.
    */
   private static Class requestGetAgentsStatusClass = null;
   private static Class requestGetAgentsScriptClass = null;
   private static Class requestIvpAnalyzerClass = null;
   private static Class requestGetLogFileDataClass = null;
   private static Class requestAgentDetailsClass = null;
   private static Class proxyAgentsUpdaterClass = null;
   private static Class requestPerformAgentRequestClass = null;

   public HandlerAgentsSimple() throws PssInternalException
      {
      super();
      }


   /**
    * Each block takes the same three steps: read the cache slot, resolve and store the class if
    * the slot is still null, then register it under its request name. A new request type needs its
    * own slot and a block of the same form.
    */
   protected void fillRequestsTable() throws PssInternalException
      {
      Class requestClass;
      
      requestClass = requestPerformAgentRequestClass;
      if (requestClass == null)
         {
         // An empty array builds no element, and its getClass().getComponentType() is
         // RequestPerformAgentRequest itself.
         RequestPerformAgentRequest[] request = new RequestPerformAgentRequest[0];
         requestPerformAgentRequestClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("perform-agent-request", requestClass);
      
      requestClass = requestAgentDetailsClass;
      if (requestClass == null)
         {
         RequestAgentDetails[] request = new RequestAgentDetails[0];
         requestAgentDetailsClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("get-agent-details", requestClass);

      requestClass = requestGetLogFileDataClass;
      if (requestClass == null)
         {
         RequestGetLogFileData[] request = new RequestGetLogFileData[0];
         requestGetLogFileDataClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("get-agent-log-file-data", requestClass);

      requestClass = requestGetAgentsScriptClass;
      if (requestClass == null)
         {
         RequestGetAgentsScript[] request = new RequestGetAgentsScript[0];
         requestGetAgentsScriptClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("get-agents-script", requestClass);

      // Unlike the other entries, this name is bound to ProxyAgentsUpdater from the core tasks
      // package rather than to a class from the requests package.
      requestClass = proxyAgentsUpdaterClass;
      if (requestClass == null)
         {
         ProxyAgentsUpdater[] request = new ProxyAgentsUpdater[0];
         proxyAgentsUpdaterClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("update-agents-cache", requestClass);

      requestClass = requestGetAgentsStatusClass;
      if (requestClass == null)
         {
         RequestGetAgentsStatus[] request = new RequestGetAgentsStatus[0];
         requestGetAgentsStatusClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("get-agents-status", requestClass);

      requestClass = requestIvpAnalyzerClass;
      if (requestClass == null)
         {
         RequestIvpAnalyzer[] request = new RequestIvpAnalyzer[0];
         requestIvpAnalyzerClass = requestClass = request.getClass().getComponentType();
         }
      addRequestType("ivp-analyzer", requestClass);
      }
   }
