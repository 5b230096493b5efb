/*
 * Answers the listener-ports service request with the contents of listener_ports.xml from the
 * config path. The request XML is read but not used. The file's root element is moved into a new
 * response element, followed by an error element with code 0, and that document is sent back.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Get the i3FP listener ports
 */
public class GetListenerPorts implements ServerClassInterface
{
    public static final String SERVICE_ID = "in-get-listener-ports";
    public void serverClassFunction(ServerClassDataInterface data) throws Exception
    {
        // read the request
        data.getXml();

        String listenerFileName = CommunicationConsts.PATH_CONFIG + File.separator + "listener_ports.xml";
        Document ports = new XmlBuilder(listenerFileName).getDocument();

        Element response = new Element("response");
        // detach takes the root out of the parsed document first, because JDOM will not add an
        // element that still has a parent.
        response.addContent(ports.getRootElement().detach());
        
        Element error  = new Element("error");
        response.addContent(error);
        Element code = new Element("code").setText("0");
        error.addContent(code);

        Document ret = new Document(response);
        data.putXml(ret);
    }   

}
