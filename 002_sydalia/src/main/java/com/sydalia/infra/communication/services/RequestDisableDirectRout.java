/*
 * Turns the request's "disable" flag into a marker file named disable_direct_routing under the
 * config path: the file is created when the flag is true and deleted otherwise, and an "ok"
 * document is always returned.
 */
package com.sydalia.infra.communication.services;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * ServerClass for disabling to direct rout to server 
 * 
 */
public class RequestDisableDirectRout implements ServerClassInterface
{

  /**
   * Service identification
   */
  public static final String SERVICE_ID = "in-disable-direct-rout";
  public static final String DISABLE = "disable";
  
  @Override
  public void serverClassFunction(ServerClassDataInterface myData) throws Exception
  {
    Document request = myData.getXml();
    Element root = request.getRootElement();
    // The Boolean string constructor is true only for "true" in any case. A missing element or any
    // other text gives false, which deletes the marker.
    boolean createIndication = new Boolean(root.getChildText(DISABLE));
    File file = new File(CommunicationConsts.PATH_CONFIG + File.separator + "disable_direct_routing");
    // The boolean results of createNewFile and delete are ignored, so repeating a request, or
    // deleting an absent file, still replies "ok".
    if(createIndication)
      file.createNewFile();
    else
      file.delete();
    myData.putXml(new Document(new Element("ok")));
  }

}
