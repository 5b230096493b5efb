/*
 * Registers the request classes this handler serves in the table the Handler base class fills
 * through fillRequestsTable, keying each by a service id string.
 */
package com.sydalia.infra.informer;

import com.sydalia.infra.informer.requests.RequestInformer;
import com.sydalia.infra.informer.requests.RequestInformerRegistrationUpdate;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class InformerHandler extends Handler
{
 public static final String SERVICE_ID = "in-informer";

 public InformerHandler() throws PssInternalException
 {
 }

 protected void fillRequestsTable() throws PssInternalException
 {
  // SERVICE_ID doubles as the key for the plain informer request, while the registration-update
  // request uses a literal key.
  addRequestType(SERVICE_ID, RequestInformer.class);
  addRequestType("in-informer-registration-update", RequestInformerRegistrationUpdate.class);
 }
}
