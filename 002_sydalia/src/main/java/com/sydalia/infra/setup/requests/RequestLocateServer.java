/*
 * Answers a locate-server request. It reads the server child, resolves it with a ServerLocator
 * tied to the first loaded proxy, and adds to the response either an empty not-located element or
 * a located-name element holding the found server's name.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestLocateServer implements InterfaceRequestXml
{
  public static final String REQUEST_TYPE = "locate-server";

  public void doWork(Element request, Element response) throws Throwable
  {
    //
    // get input parameter
    //
    String server = request.getChildText("server");
    // getChildText returns null only when the server element is absent, so an empty server element
    // passes this check.
    if (server == null)throw new InfraException(null, "server element missing");
        
    ServerLocator locator = new ServerLocator(server, server, 0, true, false, true, true, DbProxy.loadFirst());
    DbServer dbServer = locator.locate();
    
    if (dbServer == null)
    {
      response.addContent(new Element("not-located"));
    }
    
    else
    {
      response.addContent(new Element("located-name").setText(dbServer.getName()));
    }
  }

  public InputStream getReturnedStream() throws Throwable
  {
    return null;
  }
}
