/*
 * Handles a check-server request by passing the request and response straight to
 * ServerCheckOnProxy.checkOnProxyJvm, which fills in the response. No stream is returned.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.setup.core.server.ServerCheckOnProxy;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestServerCheck implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "check-server";
  
  public void doWork(Element request, Element response) throws Throwable
  {
    ServerCheckOnProxy.checkOnProxyJvm(request, response);
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
