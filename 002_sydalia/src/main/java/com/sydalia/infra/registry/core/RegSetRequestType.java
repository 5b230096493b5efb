package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 * represents the "set" service request.
 */
public class RegSetRequestType extends RegistryRequest {
	private String value = null;
	private boolean canCreateDir = false;

	/**
	 * constructor: receives the requestID, the path and the value, and create the registry reqest.
	 * 
	 * @param _requestID
	 *            the ID of the requested service.
	 * @param _path
	 *            the path in the registry that should be set.
	 * @param _value
	 *            the value that should be set.
	 */
	public RegSetRequestType(String _requestID, String _path, String _value) {
		m_path = _path;
		m_requestId = _requestID;
		value = _value;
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
	 * returns true if the caller requested that it is assured that the directories in the path will be created
	 * automatically, in case they don't exist.
	 * 
	 * @return true if the caller requested that it is assured that the directories in the path will be created.
	 */
	public boolean canCreateDir() {
		return canCreateDir;
	}

	/**
	 * if the caller requested that it is assured that the directories in the path will be created automatically, in
	 * case they don't exist, set a true flag in this object.
	 * 
	 * @param _canCreateDir
	 *            a flag that indicates if the caller requested that it is a assured that the directories in the path
	 *            will be created.
	 */
	public void setCanCreateDirFlag(boolean _canCreateDir) {
		canCreateDir = _canCreateDir;
	}

	/**
	 * returns the value that should be inserted to the registry for this set operation.
	 * 
	 * @return the value that should be inserted to the registry for this set operation.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * sets the value that should be inserted to the registry for this set operation.
	 * 
	 * @param _value
	 *            the value that should be inserted to the registry for this set operation.
	 */
	public void setValue(String _value) {
		value = _value;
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
		Element setResponseElement = new Element("set");
		if (m_requestId != null) {
			setResponseElement.setAttribute("id", m_requestId);
		}
		// Throws NullPointerException if the result has no "code" child.
		if (!resultBeforePrepare.getChildText("code").equals("0")) {
			m_logger.fine("Error: Can't Set request path: " + getPath());
		}
		try {
			// The result is detached from its previous parent so JDOM accepts it under the new
			// element.
			setResponseElement.addContent(resultBeforePrepare.detach());
			responseElement.addContent(setResponseElement);
		} catch (IllegalAddException e) {
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
	}

	/**
	 * executes the set operation in registry.
	 * 
	 * @throws PssInternalException
	 *             returns an element in registry format that represents the results of the set operation.
	 */
	public Element execute() throws PssInternalException {
		Element res = null;
		RegistrySet registrySet = new RegistrySet(this);
		res = registrySet.execute();
		if (res == null) {
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}

	public String getErrorLogResource() throws PssInternalException {
		return "1000304";
	}
}
