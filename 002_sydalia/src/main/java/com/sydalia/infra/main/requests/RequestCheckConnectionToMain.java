/*
 * Answers a connection check by verifying that the agent at the main path is up; nothing is added
 * to the response, so a normal return is the success signal.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCheckConnectionToMain implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "check-connection-to-main";

  public void doWork(Element request, Element response) throws Throwable
  {
    new CommunicationVerifier().verifyAgentUp("/main");
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
