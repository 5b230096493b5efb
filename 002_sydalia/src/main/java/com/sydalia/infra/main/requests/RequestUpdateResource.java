/*
 * Updates a UI resource sent as a stream. Only the stream variant of doWork acts: it builds a
 * resource updater from the stream and saves it in the proxy JVM.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.shared.util.requests.InterfaceRequestXmlAndStream;
import com.sydalia.shared.util.ui.ResourceUpdater;

import java.io.InputStream;

import org.jdom.Element;

public class RequestUpdateResource implements InterfaceRequestXmlAndStream
{
  public static final String REQUEST_TYPE = "update-ui-resource";

  public void doWork(Element request, Element response) throws Throwable
  {
  }

  public void doWork(Element request, InputStream in, Element response) throws Throwable
  {
    ResourceUpdater.produce(in).saveInProxyJvm();
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
