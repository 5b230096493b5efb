/*
 * Handles a request to be routed to the main endpoint. It takes the original-message-code child of
 * the root element and removes it. Its text is copied to a code attribute on the root, and its
 * routing attribute to a product attribute. The whole document is then forwarded through a
 * ClientRequestor addressed to "/main", and the reply document replaces the request in myData. Any
 * failure is logged and returned as an XML response element carrying the error, so callers receive
 * a document instead of an exception.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.main.MainLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MainRoutingHandler implements ServerClassInterface {

	public static final String SERVICE_ID = "in-main-routing";
	private static final String ROUTING_ATTRIBUTE_NAME = "routing";
	private static final String ORIGINAL_MESSAGE_CODE_ELEMENT_NAME = "original-message-code";

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		Element inXml = null;
		// Declared outside the try so the error path can report it. It stays empty if the failure
		// happens before the element is read.
		String originalMessageCode = "";
		
		try {
			inXml = myData.getXml().getRootElement();
			MainLogger.getLogger().fine(new StringBuffer()
				.append("recieved request element:")
				.append(new XmlPrinter(inXml).toString())
				.toString());
			Element originalMessageCodeElement = XmlUtility.getChildMandatory(inXml, ORIGINAL_MESSAGE_CODE_ELEMENT_NAME);
			originalMessageCode = originalMessageCodeElement.getText();
			String product = XmlUtility.getAttributeMandatory(originalMessageCodeElement, ROUTING_ATTRIBUTE_NAME);
			
			// Detaching removes the routing wrapper, so the forwarded document carries the code
			// and product as root attributes instead.
			originalMessageCodeElement.detach();
			inXml.setAttribute("product", product);
			inXml.setAttribute("code", originalMessageCode);
			MainLogger.getLogger().fine(new StringBuffer()
			.append("going to send request to /main: ")
			.append(new XMLOutputter().outputString(inXml))
			.toString());
			
			ClientRequestor requestor = new ClientRequestor(originalMessageCode, "/main");
			ClientData clientData = requestor.sendAndReceive(new ClientData(myData.getXml()));
			Document returnedXML = clientData.getReturnedXml();
			// Some replies come back only as a stream, in which case the document is parsed from
			// it.
			if (returnedXML == null) {
				returnedXML = new XmlBuilder(clientData.getReturnedInputStream()).getDocument();
			}
			myData.putXml(returnedXML);
			return;
		}catch(Exception e){ //return the wrapped exception converted to xml
			InfraException mainException = new InfraException(e, "routing request to proxy");
			mainException.setErrorNumber(11713);
			mainException.setParameter("alias", "/main");
			mainException.setParameter("product", originalMessageCode);
			Element errorElement = ExceptionHandler.logAndReturnXmlError(mainException, MainLogger.getLogger());
			Element response = new Element("response");
			// Copies the request id onto the error response so the caller can match the error to
			// its request.
			String id = inXml.getAttributeValue("id");
			if (id != null){
				response.setAttribute("id", id);
			}
			
			response.addContent(errorElement);
			myData.putXml(new Document(response));
			
		}
		
	}
}
