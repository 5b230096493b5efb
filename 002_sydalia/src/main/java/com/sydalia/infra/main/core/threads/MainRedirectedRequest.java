/*
 * Base for XML requests that must run in the main JVM. doWork first stamps the caller's proxy id
 * into the request. If this JVM isn't main, it forwards the request to the main service and copies
 * the reply back. Otherwise it marks the thread as main and hands off to realDoWork, with
 * subclasses supplying the service id and request type used for forwarding.
 */
package com.sydalia.infra.main.core.threads;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;
import java.util.Iterator;

import org.jdom.Element;

public abstract class MainRedirectedRequest implements InterfaceRequestXml
{
  public static final String ELEMENT_PROXY = "sending-proxy-id";
  
  protected abstract String getServiceId();
  protected abstract String getRequestType();
  protected abstract void realDoWork(int proxyId, Element request, Element response) throws PssInternalException;

  public final void doWork(Element request, Element response) throws PssInternalException
  {
    // The proxy element is added only when missing, so a request forwarded to main keeps the
    // sender's proxy id instead of taking main's own.
    if (request.getChildText(ELEMENT_PROXY) == null)
    {
      MainThread.verifyNotMainThread();
      int proxyId = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallationAnywhereInDb().getProxy().getId();
      request.addContent(new Element(ELEMENT_PROXY).setText(Integer.toString(proxyId)));
    }

    if (!MainThread.isMainJvm())
    {
      Requestor requestor = new Requestor(getServiceId(), "/main");
      requestor.addRequest(getRequestType(), request);
      requestor.sendRequests();
      copyRequestorResponse(requestor, response);
      return;
    }

    int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, ELEMENT_PROXY);
    MainThread.setMainThread(true);
    realDoWork(proxyId, request, response);
  }
  
  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }

  private void copyRequestorResponse(Requestor requestor, Element response)
  {
    Element requestorResponse = requestor.getFirstResponse();
    Iterator iter = requestorResponse.getChildren().iterator();
    while (iter.hasNext())
    {
      Element theirElement = (Element)iter.next();
      // Removing through the iterator first keeps the loop from changing the child list outside
      // the iterator before the element moves to our response.
      iter.remove();
      response.addContent(theirElement.detach());
    }
  }
}
