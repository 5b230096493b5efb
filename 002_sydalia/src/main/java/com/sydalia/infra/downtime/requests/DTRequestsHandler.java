/*
 * Serves the "in-downtime" service: it reads the request document, runs each "request" child
 * through DTRequestHandler for the user given in "login-user-id", and writes one "responses"
 * document back. Success ends with an error element whose code is "0". Any PssInternalException
 * instead logs a warning and replaces the whole reply with a document that holds only the error.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTLogger;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class DTRequestsHandler  implements ServerClassInterface {
	public static final String SERVICE_ID = "in-downtime";
		
	public DTRequestsHandler() {
	}
	
	public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException {
		Document in = data.getXml();
		Document out = doWork(in);
		data.putXml(out);
	}
	
	/**
	 * On failure, the partial responses built so far are discarded, and the error document carries
	 * no name attribute.
	 */
	private Document doWork(Document in) { 
		try {
			return handle(in);
		}
		catch(PssInternalException e) {
			DTLogger.logWarning(e, "1001401");
			
			// create an error response
			Element main = new Element("responses");
			Document doc = new Document(main);
			
			addError(main,e);
			return doc;
		}
	}
	
	private void addError(Element main, PssInternalException e) {
		// An error number of 0 is reported as "-1", because "0" is the success code added in
		// handle.
		String errorCode = "-1";
		if(e.getErrorNumber() != 0)
			errorCode = Integer.toString(e.getErrorNumber());
		
		Element error = new Element("error");
		main.addContent(error);
		error.addContent(new Element("code").setText(errorCode));
		error.addContent(new Element("description").setText(e.getMessage()));
	}
	
	/**
	 * The name attribute and an integer login-user-id are both required; if either is missing, the
	 * request fails before any request runs.
	 */
	private Document handle(Document in) throws PssInternalException {
		Element root = in.getRootElement();
		String name = root.getAttributeValue("name");
		if(name == null)
			throw new InfraException(null,"name attribute missing");
		
		int userId = XmlUtility.getChildTextMandatoryAsInt(root,"login-user-id");
		
		Element main = new Element("responses");
		Document result = new Document(main);
					
		// Set name attribute in result
		main.setAttribute("name",name);
		
		// Loop on all request elements
		loopOnRequests(root,main,userId);
		
		// Currently everything went OK
		Element error = new Element("error");
		main.addContent(error);
		error.addContent(new Element("code").setText("0"));					
		
		return result;
	}
	
	private void loopOnRequests(Element requests, Element result, int userId) throws PssInternalException {
		// Each "request" child in document order adds one response element, so responses come back
		// in request order.
		Iterator requestsIterator = requests.getChildren("request").iterator();
		while(requestsIterator.hasNext()) {
			Element request = (Element)requestsIterator.next();
			Element response = new DTRequestHandler(request,userId).handle();
			result.addContent(response);
		}
	}
}
