/*
 * Reports, as a "true" or "false" text element, whether the thread handling this request has the
 * MainThread flag set.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestIsMainThread implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "is-main-thread";

  public void doWork(Element request, Element response) throws Throwable
  {
    response.addContent(new Element("is-main-thread").setText(Boolean.toString(MainThread.isMainThread())));
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
