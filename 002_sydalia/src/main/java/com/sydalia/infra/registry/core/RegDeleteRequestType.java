package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 * represents the "delete" service request. the "delete" service removes items from the registry.
 */
public class RegDeleteRequestType extends RegistryRequest {

	/**
	 * constructor. receives the requestID and the path that should be deleted, and create the registry reqest.
	 * 
	 * @param _requestID
	 *            the ID of the requested service.
	 * @param _path
	 *            the path in the registry that should be deleted.
	 */
	public RegDeleteRequestType(String _requestID, String _path) {
		m_requestId = _requestID;
		m_path = _path;
	}

	/**
	 * This method sets a proxy id for the request: 1. fixes the request parameters 2. tells the superclass to perform
	 * it's setProxyId and then it's fixPath method
	 * 
	 * @param proxyId
	 *            the proxy id.
	 * @throws PssInternalException
	 */
	public void setProxyId(String proxyId) throws PssInternalException {
		super.setProxyId(proxyId);
		fixPath();
	}

	/**
	 * prepares the standard xml response for this request. receives the result before preparing from the DB and the an
	 * element that should be containing this responsefor database services
	 * 
	 * @param resultBeforePrepare
	 *            the database returned XML.
	 * @param responseElement
	 *            an element the follows standard response DTD and containing this response.
	 * @throws PssInternalException
	 */
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException {
		Element deleteResponseElement = new Element("delete");
		if (m_requestId != null) {
			deleteResponseElement.setAttribute("id", m_requestId);
		}
		// Throws NullPointerException if the result has no "code" child.
		if (!resultBeforePrepare.getChildText("code").equals("0")) {
			m_logger.fine("Error: Can't Delete request path: " + getPath());
		}
		try {
			// detach() removes the result from its current parent first. Without it, JDOM would
			// reject the add with IllegalAddException.
			deleteResponseElement.addContent(resultBeforePrepare.detach());
			responseElement.addContent(deleteResponseElement);
		} catch (IllegalAddException e) {
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
	}

	/**
	 * executes the delete operation in registry.
	 * 
	 * @throws PssInternalException
	 *             returns an element in registry format that represents the results of the delete operation.
	 */
	public Element execute() throws PssInternalException {
		Element res = null;
		RegistryDelete registryDelete = new RegistryDelete(this);
		res = registryDelete.execute();
		if (res == null) {
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}

	public String getErrorLogResource() throws PssInternalException {
		// This resource id is distinct for each request type: delete 1000306, get 1000307,
		// set-branch 1000305, set 1000304.
		return "1000306";
	}

}
