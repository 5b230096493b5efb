/*
 * Handles a set-partial-branch registry request. execute hands this request to
 * RegistrySetPartialBranch, which reads the path and branch data through its RegistryBranchType
 * base, merges the branch into the matching registry XML file and saves it. prepareResponse then
 * wraps the result element in a "set-partial-branch" element carrying the request id.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RegistrySetPartialBranchRequestType extends RegistryBranchType
	{

	public RegistrySetPartialBranchRequestType(String _requestID, String _path,
			Element _branchData)
		{
		super(_requestID, _path, _branchData);
		}

	public void prepareResponse(Element resultBeforePrepare,
			Element responseElement) throws PssInternalException									
		{
		Element setResponseElement = new Element("set-partial-branch");
		try
			{
			if (m_requestId != null)
				{
				setResponseElement.setAttribute("id", m_requestId);	
				}
			// detach() removes the result from its current parent first, since JDOM refuses to add
			// an element that already has a parent.
			setResponseElement.addContent((resultBeforePrepare).detach());
			}
		catch (IllegalAddException e)
			{
			throw new InfraException(null,
					"Can't add Illegal element to another element !! ");
			}
		responseElement.addContent(setResponseElement);
		}
	
	public Element execute() throws PssInternalException									
		{
		Element res = null;
		
		RegistrySetPartialBranch registrySetPartialBranch = new RegistrySetPartialBranch(this);
		// Failures inside the operation come back as an error element, not as an exception, so
		// only a null result is rejected below.
		res = registrySetPartialBranch.execute();
		
		if (res == null)
			{
			throw new InfraException(null, "Registry data not found !!");
			}
		return res;
		}
	
	public String getErrorLogResource() throws PssInternalException
		{
		return "1000305";
		}

	}
