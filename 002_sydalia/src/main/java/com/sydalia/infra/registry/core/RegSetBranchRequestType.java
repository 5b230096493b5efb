/*
 * Request that writes a whole branch to the registry. execute hands this request to
 * RegistrySetBranch and fails when it returns null. prepareResponse wraps the result in a
 * set-branch element, with the request id when one is set, and adds it under the caller's response
 * element.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RegSetBranchRequestType extends RegistryBranchType {
	public RegSetBranchRequestType(String _requestID, String _path, Element _branchData) {
		super(_requestID, _path, _branchData);
	}

	public Element getBranchData() {
		return branchData;
	}

	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException {
		Element setResponseElement = new Element("set-branch");
		try {
			if (m_requestId != null) {
				setResponseElement.setAttribute("id", m_requestId);
			}
			// JDOM rejects an element that already has a parent, so the result is detached from
			// its current parent first.
			setResponseElement.addContent(resultBeforePrepare.detach());
		} catch (IllegalAddException e) {
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
		// This is reached only when the wrapper was built without an IllegalAddException.
		responseElement.addContent(setResponseElement);
	}

	public Element execute() throws PssInternalException {
		Element res = null;
		RegistrySetBranch registrySetBranch = new RegistrySetBranch(this);
		res = registrySetBranch.execute();
		if (res == null) {
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}

	public String getErrorLogResource() throws PssInternalException {
		return "1000305";
	}
}
