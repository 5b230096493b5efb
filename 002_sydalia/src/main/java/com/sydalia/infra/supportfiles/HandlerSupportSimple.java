/*
 * Plain, non-progress handler that maps two lookup requests, the server list and the column list
 * for support, to their request classes under its own service id.
 */
package com.sydalia.infra.supportfiles;

import com.sydalia.infra.supportfiles.requests.RequestGetColumnFilter;
import com.sydalia.infra.supportfiles.requests.RequestGetServersForSupport;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerSupportSimple extends Handler
   {
   public static final String SERVICE_ID = "in-support-simple";

   public HandlerSupportSimple() throws PssInternalException
      {
      super();
      }

   protected void fillRequestsTable() throws PssInternalException
      {
      addRequestType("get-servers-list", RequestGetServersForSupport.class);
      addRequestType("get-column-list", RequestGetColumnFilter.class);
      }
   }
