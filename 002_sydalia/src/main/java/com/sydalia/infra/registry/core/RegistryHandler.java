package com.sydalia.infra.registry.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistrySync;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class RegistryHandler implements ServerClassInterface {

	private static final String XML_RESULT = "XML_RESULT";
	public static final String SERVICE_ID = "in-registry";

	private ArrayList<RegistryRequest> m_requests = new ArrayList<RegistryRequest>();
	public String requestID = null;
	private String m_proxyId = null;

	private boolean m_sendToMain = false;

	public static final Logger m_logger = RegistryLogger.getLogger();

	private static final String SEPERATOR = ",";
	/**
	 * The list starts and ends with a separator so that the first and last codes are also
	 * surrounded by commas for the lookup in isIgnoredError.
	 */
	public static final String IGNORE_ERRORS = SEPERATOR + 
		"11179" + SEPERATOR + 
		"11182" + SEPERATOR + 
		"11183" + SEPERATOR +
		"11181"+ SEPERATOR ;

	/**
	 * Description of the Method
	 * 
	 * @param errcode
	 *            the I3 error code that we wish to know if it is a real error
	 *            or just a common one.
	 * @return true if it is a possible error code (which we want to ignore) or
	 *         false if it is not.
	 */
	public static boolean isIgnoredError(final int errcode) {

		// Each code is wrapped in separators before the lookup so only a whole listed code
		// matches. For example 1117 looks for ",1117,", which is not in the list even though
		// "11179" contains "1117".
		return IGNORE_ERRORS.contains(SEPERATOR + errcode + SEPERATOR);
	}
	

	/**
	 * Initializes the requestList & others, by calling getRequestList
	 * afterwards, the request is executed with this data
	 * 
	 * @param data
	 *            a data-interface shared with the calling server-object. this
	 *            contains the registry-request, in-format xml
	 * @exception PssInternalException
	 */

	public void serverClassFunction(final ServerClassDataInterface data)
			throws PssInternalException {
		Document doc;
		Document request;
		String version ;

		try {
			version = data.getVersion();
			request = data.getXml();

			// Must run before executeRequest. It fills m_requests and requestID, and for write
			// requests it forwards to main first. If main rejects the write, the exception skips
			// local execution.
			getRequestList(request); // initialize the m_requests array.
			try {
				doc = executeRequest(request, version);
				data.putXml(doc);
			} catch (InfraException e) {
				// A failure here is only logged. No xml is put into data in this case.
				m_logger.log(Level.WARNING, "1000301", null, null, e);
			}
		} catch (PssInternalException e) {
			// When main rejected a forwarded write, its own answer element is attached under
			// XML_RESULT and is returned to the client unchanged.
			Element exeptionAnswer = (Element) e.getInternalData(XML_RESULT);
			if (exeptionAnswer != null) {
				data.putXml(new Document(exeptionAnswer));
			} else {
				data.putXml(new Document(ExceptionHandler.logAndReturnXmlError(
						e, null)));				
			}
		} catch (Exception e) {
			data.putXml(new Document(ExceptionHandler.logAndReturnXmlError(e,
					m_logger)));
		}
	}

	/**
	 * This method initializes the requests list.
	 * 
	 * @param regData
	 *            the registry request from the client, got from the server
	 */
	public synchronized void getRequestList(final Document regData)
			throws PssInternalException {

		Element requestElement = null;
		Document doc = regData;

		if (doc == null)
			throw new InfraException(
					null,
					"Failed to get registry request !! The request that was recieved from the server is null !!"
							+ "existing registry process.");

		requestElement = doc.getRootElement(); // getting the first Element of
		// the XML doc

		List<?> requestList = requestElement.getChildren();
		if (requestList.isEmpty()) {
			throw new InfraException(null,
					"Request is empty !!! No request to execute."
					+ "existing registry process.");
		}
		initRequestList(requestElement);
		// m_sendToMain is set only by write request types, so plain reads never reach main.
		// Forwarding happens before executeRequest, so main applies the write first.
		if (m_sendToMain) {
			sendToMain(regData);
		}
	}

	private void sendToMain(Document regData) throws PssInternalException {
		// Requests marked as main-thread are never forwarded, so main does not send a request back
		// to itself.
		if(MainThread.isMainThread())
		{ 
			return;
		}
		int proxyId = RegisteredProductInfrastructure.TYPE_FOCAL.
				getInstalledDbInstallationAnywhereInDb().getServer().getProxy().getId();

		// Main reads this attribute into m_proxyId in initRequestList and passes it to every
		// request it executes.
		regData.getRootElement().setAttribute("proxyId", Integer.toString(proxyId));
		ClientData data = new ClientData(regData);
		ClientRequestor requestor = new ClientRequestor(RegistryHandler.SERVICE_ID, 
				"/main");
		m_logger.finer("Sending registry request from proxy " + proxyId + " to main");
		m_logger.finer("request is " + new XMLOutputter().outputString(regData));
		data = requestor.sendAndReceive(data);
		try {
			XmlAnswer.checkNoErrorAllLevels(data.getReturnedXml().getRootElement());
		}
		catch(XMLAnswerException e){
			// Listed codes count as success and local execution goes on. Any other error aborts
			// the request after a proxy sync.
			if(RegistryHandler.isIgnoredError(e.getErrorNumber()) == false){
				InfraException mainException = 
						new InfraException(e, 
								"main returned an error");
				// detach() removes the element from the returned document so it can later become
				// the root of a new Document in serverClassFunction.
				mainException.setInternalData(XML_RESULT, 
						data.getReturnedXml().getRootElement().detach());
				
				// The sync is sent before throwing, so it happens even though the local write is
				// never executed.
				syncProxy(proxyId);					
				throw mainException;
			}
		}
	}

	private void syncProxy(int proxyId) throws PssInternalException {
		RegistrySync.sendSyncRequest(proxyId, false);
	}


	/**
	 * This method execute the request from the client.
	 * 
	 * @return the result branch - return the requested branch of the registry
	 */

	public synchronized Document executeRequest(Document regData, String version) throws PssInternalException {
		Element resultBeforePrepare = null; // keeps the result for each sub-request
		
		Element responseElement = new Element("response");
		if (requestID != null && requestID != "")			
			responseElement.setAttribute("id", requestID);
		
		// A request that fails with InfraException gets an error element in its place and the
		// remaining requests still run. Other exception types end the whole loop.
		for (RegistryRequest request : m_requests) {
			request.setProxyId(m_proxyId);
			request.setVersion(version);
			try {
				m_logger.fine("Executing " + request.getClass().getSimpleName() + " path " + request.getPath());
				resultBeforePrepare = request.execute();
				m_logger.fine("preparing " + request.getClass().getSimpleName() + " response");
				request.prepareResponse(resultBeforePrepare, responseElement);
				
			} catch (InfraException e) {
				m_logger.warning(request.getErrorLogResource(), "request failed", null,  e);
				request.prepareResponse(ExceptionHandler.logAndReturnXmlError(e, null), responseElement);
			}
		}
		
		// serializing all the request-results beneath a response-tree.
		Document responseDoc = new Document(responseElement);
		m_logger.fine("response sent to the client: " + new XmlPrinter(responseDoc).toString());
		return responseDoc;
	}

	/**
	 * This method initialize the request.
	 * 
	 * @param requestElement -
	 *            the request element.
	 */

	private void initRequestList(final Element requestElement) throws PssInternalException {

		// A missing id becomes "", so no id attribute is added to the response.
		if (requestElement.getAttributeValue("id") == null)
			requestID = "";
		else
			requestID = requestElement
					.getAttributeValue("id");

		m_proxyId = requestElement.getAttributeValue("proxyId");

		m_logger.fine("The main request id is : " + requestID);

		ListIterator<?> reqElemListIter = requestElement.getChildren()
				.listIterator();

		while (reqElemListIter.hasNext()) {
			Element currentElement = (Element) reqElemListIter.next();

			String currentId = currentElement
					.getAttributeValue("id");
			String currentPath = currentElement
					.getAttributeValue("path");
			// login-user-id children are skipped and never become requests.
			if(currentElement.getName().equals("login-user-id")){
				// not handled here
			}
			else {
				initializeOneRequest(currentElement, currentId, currentPath);
				// Setting the main-thread flag here happens before getRequestList calls
				// sendToMain, so the forward is skipped for proxy registry paths.
				if(currentPath.startsWith("/main/registry_proxies/proxy"))
				{
					MainThread.setMainThread(true);
				}
			}
		}
	}

	private void initializeOneRequest(final Element currentElement, final String currentId,
			final String currentPath) throws PssInternalException {
		String elementName = currentElement.getName(); // get the element type
		
		if (elementName.equals("get")) {
			m_requests.add(new RegGetRequestType(currentId, currentPath));

		} else if (elementName.equals("get-branch-old-encryption")) {
			m_requests.add(new RegGetEncryptedBranchRequestType(currentId, currentPath));

		} else if (elementName.equals("set")) {
			m_sendToMain=true;
			m_requests.add(new RegSetRequestType(currentId, currentPath,
					currentElement
					.getAttributeValue("value")));

		} else if (elementName.equals("set-password-old-encryption")) {
			m_sendToMain=true;
			String password = currentElement
					.getAttributeValue("value");
			/* convert password to new encryption */
			password = convertOldEncryptionToNew(password);
			m_requests.add(new RegSetRequestType(currentId, currentPath, password));
		}else if(elementName.equals("create-dir")){
			m_sendToMain=true;
			RegSetRequestType regSetRequestType = new RegSetRequestType(
					currentId, currentPath,
					currentElement
					.getAttributeValue("value"));			
			regSetRequestType.setCanCreateDirFlag(true);
			m_requests.add(regSetRequestType);
		} 

		else if (elementName.equals("set-partial-branch")) {
			m_sendToMain=true;
			// A more complex request - set data in the registry
			List<?> nodeChildrenList = new ArrayList<Object>();
			Element branchDataElement = null;
			nodeChildrenList = currentElement.getChildren();
			// With no child elements this falls back to a plain set of the value attribute.
			// Otherwise only the first child is used as branch data.
			if (nodeChildrenList.isEmpty()) { // no branch data - set the value attribute only
				m_requests.add(new RegSetRequestType(currentId, currentPath, currentElement
								.getAttributeValue("value")));
				return;
			}

			branchDataElement = (Element) nodeChildrenList.get(0);
			m_requests.add(new RegistrySetPartialBranchRequestType(currentId, currentPath,branchDataElement));
		} 
			
		else if (elementName.equals("set-branch")) {
			m_sendToMain=true;
			// A more complex request - set data in the registry
			List<?> nodeChildrenList = new ArrayList<Object>();
			Element branchDataElement = null;
			nodeChildrenList = currentElement.getChildren();
			if (nodeChildrenList.isEmpty()) { // no branch data - set the value attribute only
				m_requests.add(new RegSetRequestType(currentId, currentPath, currentElement
								.getAttributeValue("value")));
				return;
			}

			branchDataElement = (Element) nodeChildrenList.get(0);
			m_requests.add(new RegSetBranchRequestType(currentId, currentPath,branchDataElement));
		} 
		else if (elementName.equals("delete")) {
			m_sendToMain=true;
			m_requests.add(new RegDeleteRequestType(currentId, currentPath));
		} 
		else { // unrecognizable request - throw an exception.
			// One unknown element name aborts the initialization of the whole request list.
			throw new InfraException(null, "Unrecognizable type of request "
					+ elementName);
		}
	}


	/**
	 * This method convert the password from the old encryption to the new
	 * encryption. The old encryption input: <oldPassword,old-encryption>
	 * while the new is: <newPassword,new-encryption>
	 * 
	 * @return String - the new encryption password output: <newPassword,new-encryption>
	 */
	@SuppressWarnings("deprecation")
	private String convertOldEncryptionToNew(final String password) throws PssInternalException {
		// The stored old-format value goes through encryptI3Internal, and that result is passed to
		// encrypt. The second step's output is what gets stored.
		String clearPassword = new I3Encrypt().encryptI3Internal(password);
		String newPassword = new I3Encrypt().encrypt(clearPassword);
		return newPassword;
	}

}
