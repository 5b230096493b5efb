/*
 * Answers a server-class request by parsing its input stream as an XML document, logging it at
 * finer level, then writing one progress reply back to the client; nothing in the request changes
 * that reply.
 */
package com.sydalia.pulse.pulsefocal.logic;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;

import org.jdom.Document;

public class MoveAndRenameHandler implements ServerClassInterface  {
    
    public static final int UPDATE_INSTANCE_INFRA_QUERY_REQUEST_ID = 778;
    public static final int UPDATE_INSTANCE_NODES_QUERY_REQUEST_ID = 779;
    public static final int UPDATE_SERVER_QUERY_REQUEST_ID = 780;

    public void serverClassFunction(ServerClassDataInterface clientData) throws Exception {
        String encoding = "UTF-8";
        String result = "";
        InputStream in  = clientData.getInputStream(); 
        // A malformed document throws here, before anything is written, and the exception
        // propagates to the caller.
        Document xmlDoc = new XmlBuilder(in).getDocument();
        FocalController.rLogger.finer("Informer Manager received a new request:\n" 
                + new XmlPrinter(xmlDoc).toString());

        // Send progress information back to the client.
        if (result.equals("")) {
            result = "+PROGRESS\n+100 100";
        }

        // The reply is "+PROGRESS" and "+100 100" on two lines as UTF-8 bytes; the stream is
        // neither flushed nor closed here.
        byte[] progressBytes = result.getBytes(encoding);
        clientData.getOutputStream().write(progressBytes);
    }}
