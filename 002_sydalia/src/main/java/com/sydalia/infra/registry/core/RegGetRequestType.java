package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * represents the "get" service request. the "get" service retrieves items from the registry.
 */
public class RegGetRequestType extends RegistryRequest {

	/**
	 * constructor receives the requestID and the path and create the registry request.
	 * 
	 * @param _requestID
	 *            the ID of the requested service.
	 * @param _path
	 *            the path in the registry that should be retrieved.
	 */
	public RegGetRequestType(String _requestID, String _path) {
		m_requestId = _requestID;
		m_path = _path;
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
		List<Element> elementResultList = new LinkedList<Element>();
		// create an element for this result.
		Element getResponseElement = new Element("get");
		if (m_requestId != null) {
			getResponseElement.setAttribute("id", m_requestId);
		}

		// if the registry doesn't return the results, it seems that some error
		// occured.
		// just put it inside the response and continue.
		if (resultBeforePrepare.getName().equals("error")) {
			m_logger.fine("Error: Can't Get request path: " + getPath());
			// The error element is added without detaching, so it must have no parent, or JDOM
			// throws IllegalAddException.
			getResponseElement.addContent(resultBeforePrepare);
			responseElement.addContent(getResponseElement);
		}

		// if the registry returns results, put these results inside the
		// getResponseElement
		// , under result element and another succeded element.
		else {
			// A non-error result is detached and marked succeeded whether or not it has children.
			elementResultList = XmlUtility.getChildren(resultBeforePrepare);

			if (!elementResultList.isEmpty()) {
				getResponseElement.addContent(resultBeforePrepare.detach());
				getResponseElement.addContent(ReqParameters.getSucceededElement());
			} else if (!resultBeforePrepare.getName().equals("error")) {
				getResponseElement.addContent(resultBeforePrepare.detach());
				getResponseElement.addContent(ReqParameters.getSucceededElement());
			} else {
				InfraException exception = new InfraException(11170,
						"no data found");
				exception.setParameter("path", getPath());
				getResponseElement.addContent(ReqParameters.getErrorElement(exception, m_logger));
			}

			responseElement.addContent(getResponseElement);
		}
	}

	/**
	 * executes the get operation in registry.
	 * 
	 * @throws PssInternalException
	 *             returns an element in registry format that represents the results of the get operation.
	 */
	public Element execute() throws PssInternalException {
		Element result = null;
		RegistryGet registryGet = new RegistryGet(this, getVersion());
		result = registryGet.execute();
		if (result == null) {
			throw new InfraException(null, "registry data not found");
		}

		return result;
	}

	public String getErrorLogResource() throws PssInternalException {
		return "1000307";
	}
}
