/*
 * Answers a request that names a product with that product's port, read from an XML file named
 * port_<product>.xml under infra/listener/etc. serverClassFunction takes the product element's
 * text from the request, calls getPortForProduct, and replies with a port element whose value
 * attribute holds the result. getPortForProduct uses isInPortFolder to check that the resolved
 * file sits directly in the port folder, parses it, and reads the port child of its root. Any
 * failure inside it is logged and yields port 0.
 */
package com.sydalia.pw.agents;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;

public class AgentsPortDataRequestHandler implements ServerClassInterface {
	
	/**
	 * This is a relative path prefix; the product name and ".xml" are appended, so product "x"
	 * becomes infra/listener/etc/port_x.xml under the working directory.
	 */
	private final static String port_file = "infra"+File.separator+"listener"+File.separator+
	"etc"+File.separator+"port_";
	private final static String ELEMENT_PORT = "port";
	private final static String ELEMENT_PRODUCT = "product";
	private static Logger logger = AgentsLogger.getLogger();
	
	public void serverClassFunction(ServerClassDataInterface myData)
	 throws Exception{
		//get the request XML as a JDOM Document object
		Document requestDocument = myData.getXml();
		Element root = requestDocument.getRootElement();
        String product = root.getChild(ELEMENT_PRODUCT).getText();
        System.out.println("--in agentsportdatarequesthandler product is = "+product);
        // A port of 0 means the lookup failed and was logged, but it is still sent back as value
        // "0".
        int port = getPortForProduct(product);
        System.out.println("--in agentsportdatarequesthandler port is = "+port);
        //create new xml
        Element rootElement = new Element(ELEMENT_PORT);
		rootElement.setAttribute("value", Integer.toString(port));
		Document responseDocument = new Document(rootElement);
		//put xml in serverclassinterface
		myData.putXml(responseDocument);
	}
    private int getPortForProduct(String product) {
    	int port = 0;
        try {
        	FileInputStream in = null;
        	File portFile = new File(
        			new StringBuffer(port_file).append(product).append(".xml").toString()
        	);
        	// Rejects product names that would resolve, for example through "../", to a file
        	// outside the port folder.
        	if (!isInPortFolder(portFile)) {
        		throw new IOException("product port file is outside of the port folder ("+
        				port_file+")");
        	}
        	try {
        		in = new FileInputStream(portFile);
        	} catch(FileNotFoundException e) {
        		throw new CommunicationConnectException("cannot open product port file ("+
        				port_file+"). This might be caused since the product is down.",e);
        	}
        	Document doc;
        	try {
        		doc = (new XmlBuilder(in)).getDocument();
        	} catch(Exception e) {
        		throw new CommunicationException("cannot build xml from product port file ("+
        				port_file+")",e);
        	}
        	
            try { if(in != null) in.close(); }
            catch (IOException e) {
            	throw new CommunicationException("cannot close product port file ("+
        				port_file+")",e);
            }
            // A missing port child or non-numeric text throws here, and the catch below leaves
            // port at 0.
            port = (new Integer(doc.getRootElement().getChild(ELEMENT_PORT).getText())).intValue();
            System.out.println("--In CollectAgentStats, got port as "+port);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "2000308", null, null, e);
        }
        return port;
    }
    private static boolean isInPortFolder(File file) throws IOException {
        // The "port_" stem is the last path element, so its parent is the port folder itself.
        File baseDir = new File(port_file).getAbsoluteFile().getParentFile();
        String basePath = baseDir.getCanonicalPath();
        File parent = file.getCanonicalFile().getParentFile();
        // Canonical paths resolve ".." and links, so a file passes only if its direct parent is
        // the folder; a file in a subfolder fails.
        return parent != null && parent.getPath().equals(basePath);
    }
}
