/*
 * Removes the producer-to-consumer connection named by the two mandatory request fields from the
 * session's application drawing; the response stays empty.
 */
package com.sydalia.infra.applications.requests.custom;

import com.sydalia.infra.applications.core.custom.ApplicationDraw;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestConnectionDelete implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "custom-delete-connection";

   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      // Works on the drawing the custom-start request stored in this session, so the edit applies
      // to that shared object.
      ApplicationDraw draw = ApplicationDraw.loadFromSession(request);
      String producerId = XmlUtility.getChildTextMandatory(request, "producer");
      String consumerId = XmlUtility.getChildTextMandatory(request, "consumer");
      // The ids are passed producer first, then consumer, matching the add request, so the same
      // pair identifies the connection.
      draw.deleteConnection(producerId, consumerId);
   }
}
