/*
 * Resolves an alias sent by a client into routing details and returns them as XML.
 * serverClassFunction reads the request root, and doWork builds a TargetRouter for the alias and
 * copies its host, server alias, main port and product into a "response" element. Any exception is
 * logged at FINE and returned as an XML error document instead of propagating, so the caller
 * always gets a document back.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.communication.TargetRouter;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Server class for getting full target router information
 * 
 *
 */
public class TargetRouterServerClass implements ServerClassInterface
{
  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-target-router";

  private static final String RESPONSE = "response";
  private static final String ALIAS = "alias";
  
  @Override
  public void serverClassFunction(ServerClassDataInterface theData) throws Exception
  {
    // Failures from reading the request, including a missing alias, and from routing all reach the
    // catch below.
    try
    {
      // Get request xml and do work, and return result
      Element xml = theData.getXml().getRootElement();
      Element result = doWork(xml);
      theData.putXml(new Document(result));
    }
    catch (Exception e)
    {
      // Handle error with returned xml error
      Element error = ExceptionHandler.logAndReturnXmlError(e, new CommunicationLogger(
          RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).getLogger(), Level.FINE);
      // The error element takes the place of the normal response, so callers must check the root
      // element to tell the two apart.
      theData.putXml(new Document(error));
    }
  }

  /**
   * For example, a request root containing <alias>x</alias> yields <response> with children host,
   * server-alias, communication-port and product, in that order.
   */
  private Element doWork(Element xml) throws Exception
  {
    // Get alias from request
    String alias = XmlUtility.getChildTextMandatory(xml, ALIAS);
    // Get TargetRouter instance
    TargetRouter router = new TargetRouter(alias);
    // Create response xml
    Element response = new Element(RESPONSE);
    response.addContent(new Element("host").setText(router.getAddress()));
    response.addContent(new Element("server-alias").setText(router.getServerAlias()));
    // The int port is turned into text because element content is a string.
    response.addContent(new Element("communication-port").setText(Integer.toString(router.getMainPort())));
    response.addContent(new Element("product").setText(router.getProduct()));
    // return response xml
    return response;
  }

}
