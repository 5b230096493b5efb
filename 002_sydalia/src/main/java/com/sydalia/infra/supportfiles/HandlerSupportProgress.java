/*
 * Registers the three support-file request names (make-support, get-support-file,
 * remove-support-file) against their request classes on a progress-reporting handler. It also
 * offers a static check that the logged-in user holds administrate-execute permission on the
 * technology resource with id "IN".
 */
package com.sydalia.infra.supportfiles;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.infra.supportfiles.requests.RequestGetFile;
import com.sydalia.infra.supportfiles.requests.RequestMakeSupport;
import com.sydalia.infra.supportfiles.requests.RequestRemoveSupportFile;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;

import org.jdom.Element;

public class HandlerSupportProgress extends ProgressHandler
   {
   public static final String SERVICE_ID = "in-support";

   public HandlerSupportProgress() throws PssInternalException
      {
      super();
      }

   /**
    * Each string is the request type a caller sends, and the class beside it serves that request,
    * so renaming a string changes which requests this handler accepts.
    */
   protected void fillRequestsTable() throws PssInternalException
      {
      addRequestType("make-support", RequestMakeSupport.class);
      addRequestType("get-support-file", RequestGetFile.class);
      addRequestType("remove-support-file", RequestRemoveSupportFile.class);
      }

   /**
    * The result of verifyPermission is not inspected here, so a refusal can only reach the caller
    * as an exception from that call.
    */
   public static void checkSupportPermission(Element request) throws PssInternalException
      {
      RequestsCommonData.getUserLoggedIn(request)
            .verifyPermission(UserPermissionsManager.ADMINISTRATE_EXECUTE, ResourceTypeTechnology.getInstance().getResourceById("IN"));
      }
   }
