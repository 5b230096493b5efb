/*
 * Routes an incoming request to a proxy chosen by id. doWork finds the system element either under
 * the root or under its request child, and loads the proxy with that id. It then reads the
 * original message code and its routing alias, of the form product/installation, and removes both
 * helper elements from the document. sendToProxy stamps the code and alias on the request element,
 * wraps the document in a ProxyRequestMessage, and returns the proxy's response document through
 * RequestDispatcher. serverClassFunction turns any exception into a root/response document holding
 * the error.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.MainLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Document;
import org.jdom.Element;

public class ProxyRoutingHandler implements ServerClassInterface {

	public static final String SERVICE_ID = "in-proxy-routing";
	private static final String ROUTING_ATTRIBUTE_NAME = "routing";
	private static final String ORIGINAL_MESSAGE_CODE_ELEMENT_NAME = "original-message-code";
	private static final String REQUEST_ELEMENT_NAME = "request";
	private static final String SYSTEM_ELEMENT_NAME = "system";

	public void serverClassFunction(ServerClassDataInterface myData) throws Exception {
		try{
			doWork(myData);
		}catch(Exception e){ //return same exception converting it to xml
			Element errorElement = ExceptionHandler.logAndReturnXmlError(e, MainLogger.getLogger());
			Element root = new Element("root");
			Element response = new Element("response");
			root.addContent(response);
			
			// The id is taken from the root, or else from its request child, matching the two
			// layouts that doWork accepts.
			Element requestRoot = myData.getXml().getRootElement();
			String id = requestRoot.getAttributeValue("id");
			if (id == null){
				Element request = requestRoot.getChild(ProxyRoutingHandler.REQUEST_ELEMENT_NAME);
				if (request != null){
					id = request.getAttributeValue("id");
				}			
			}
			if (id != null){
				response.setAttribute("id", id);
			}
			response.addContent(errorElement);
			myData.putXml(new Document(root));
		}
		
	}

	private void doWork(ServerClassDataInterface myData)
	throws PssInternalException {
		Element inXml = myData.getXml().getRootElement();
		Element systemElement = inXml.getChild(SYSTEM_ELEMENT_NAME);
		if (systemElement == null){
			// When system is not at the root, both it and original-message-code are looked up
			// under the request element instead, and inXml points there from now on.
			inXml = XmlUtility.getChildMandatory(inXml, REQUEST_ELEMENT_NAME);
			systemElement = XmlUtility.getChildMandatory(inXml, SYSTEM_ELEMENT_NAME);
		}
		systemElement.detach();
		int proxyId = XmlUtility.getAttributeMandatoryAsInt(systemElement, "id");
		// Flags the current thread as the main thread through MainThread before the proxy is
		// loaded and the request dispatched.
		MainThread.setMainThread(true);
		DbProxy proxy = DbProxy.loadById(proxyId, true);
		
		Element originalMessageCodeElement = XmlUtility.getChildMandatory(inXml, ORIGINAL_MESSAGE_CODE_ELEMENT_NAME);
		String originalMessageCode = originalMessageCodeElement.getText();
		String alias = XmlUtility.getAttributeMandatory(originalMessageCodeElement, ROUTING_ATTRIBUTE_NAME);
		
		originalMessageCodeElement.detach();
		
		// For alias "P/I" this gives product P and installation I. An alias without "/" throws
		// ArrayIndexOutOfBoundsException, which serverClassFunction reports as an error response.
		String[] aliasSplitted = alias.split("/");
		ProductCode productCode = RegisteredProducts.getInstance().produceProduct(aliasSplitted[0]);
		InstallationCode installationCode = RegisteredProducts.getInstance().produceInstallationDynamic(aliasSplitted[1]);
		
		Document result = sendToProxy(
				proxy,
				originalMessageCode,
				productCode,
			installationCode,
				myData.getXml(),
				alias
		);
		
		myData.putXml(result);
	}

	private Document sendToProxy(DbProxy proxy,
			String originalMessageCode, ProductCode productCode,
			InstallationCode installationCode,
			Document inXml,
			String alias)
	throws PssInternalException {
		MainLogger.getLogger().fine(new StringBuffer()
			.append("send request to proxy ")
			.append(proxy.getId())
			.append(" product ")
			.append(productCode)
			.append(" installation ")
			.append(installationCode)
			.append(" message code ")
			.append(originalMessageCode)
			.toString());

		updateXmlWithMessageCode(inXml,originalMessageCode,alias);
		
		try {
			ProxyRequestMessage proxyMessage = new ProxyRequestMessage(
				originalMessageCode, 
				productCode,
				installationCode,
				inXml);
			ProxyResponseMessage proxyResponse = RequestDispatcher.sendAndReceive(Integer.valueOf(proxy.getId()), proxyMessage);
			
			Document responseDoc = proxyResponse.getResponseDocument();
			MainLogger.getLogger().fine(new StringBuffer()
				.append("received response from proxy ")
				.append(proxy.getId())
				.append("\n")
				.append(new XmlPrinter(responseDoc))
				.toString());
			return responseDoc;
		}catch(Exception e){
			InfraException mainException = new InfraException(e, "routing request to proxy");
			// Error number 11713 and its parameters are added only when the call reports that the
			// number was newly set, so a number already carried by the cause is kept.
			if (mainException.setErrorNumberIfNotSet(11713)) {
				mainException.setParameter("alias", getAliasSafe(proxy));
				mainException.setParameter("product", productCode.getResourceText());
			}
			throw mainException;
		}
	}
	
	/**
	 * Falls back to the numeric proxy id when the alias cannot be read, so building the error does
	 * not itself fail on it.
	 */
	private String getAliasSafe(DbProxy proxy) {
		try {
			return proxy.getAlias();
		}catch(Exception e){
			return Integer.toString(proxy.getId());
		}
	}

	/**
	 * Works only on a request child of the root. The code attribute is replaced only if it already
	 * exists, while product is always set to the alias.
	 */
	private void updateXmlWithMessageCode(Document inXml, String originalMessageCode, String alias) {
		Element request = inXml.getRootElement().getChild(REQUEST_ELEMENT_NAME);
		if (request != null){
			if (request.getAttribute("code") != null){
				request.setAttribute("code", originalMessageCode);
			}
			request.setAttribute("product",alias);
		}
	}

}
