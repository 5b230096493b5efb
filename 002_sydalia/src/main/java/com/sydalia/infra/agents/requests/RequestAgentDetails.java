/*
 * Answers an XML request with the details of one agent. It loads the full agent set for the
 * request, picks the single agent named by keys in the request, and appends that agent's XML form
 * to the response inside a "rowset" element.
 */
package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAgentDetails implements InterfaceRequestXml
{

	//
	// 01. InterfaceRequestXml implementation
	//


    /**
     * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork
     */
    public void doWork(Element request, Element response) throws Throwable
    {
    	//
		// 01. Get the agent in question
		//
		AgentWithStatus agent = Agents.getAllByRequest(request, true).getAgentByKey(request);

		//
		// 02. Build the response
		//
		Element responseAgent = new Element("rowset");

		//
		// 04. Add resolved data
		//
		responseAgent.addContent(agent.toXml(true, true));

		//
		// 05. Finish
		//
		response.addContent(responseAgent);
    }


	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		// Returns null because all output goes into the response element passed to doWork.
		return null;
	}
}
