package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Returns the status of all agents, or only of those under one source proxy when that tag is
 * given.
 */
public class RequestGetAgentsStatus implements InterfaceRequestXml
{


	/**
	 * REQUEST CODE
	 */
	public static final String REQUEST_CODE = "get-agents-status";
	
	
	/**
	 * SOURCE PROXY tag - only for this source proxy
	 */
	public static final String SOURCE_PROXY = "source-proxy";


	//
	// InterfaceRequestXml methods
	//

	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		Agents agents = new Agents();
		agents.loadAll(false, true);
		
		String proxy = request.getChildText(SOURCE_PROXY);
		
		// No source-proxy tag means an unfiltered list; the toXml flag differs between the two
		// branches.
		if(proxy == null)
		{
			response.addContent(agents.toXml(false));
		}
		else
		{
			// A non-numeric source-proxy throws NumberFormatException.
			agents = agents.filterByProxy(Integer.parseInt(proxy));
			response.addContent(agents.toXml(true));
		}
	}


	/**
	 * no stream is returned, the result is in the response xml
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
