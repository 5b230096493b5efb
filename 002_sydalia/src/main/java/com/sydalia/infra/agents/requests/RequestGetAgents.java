package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * Allow the GUI to get the agent list (used from menus)
 */
public class RequestGetAgents implements InterfaceRequestStreaming
{
	
	//
	// 01. Data Members
	//


	/**
	 * REQUEST CODE
	 */
	public static final String REQUEST_CODE = "get-agents";



	//
	// INTERFACE REQUESTSTREAMING METHODS
	//
	
	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#getReturnedStream
	 */
	public InputStream getReturnedStream() throws Exception
	{
		return null;
	}

	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestStreaming#writeStreamingResult
	 */
	public void writeStreamingResult(Element request, PrintStream printStream) throws Throwable
	{
		// Loads every agent for the request, then keeps only those the requesting user may see
		// before listing.
		Agents allAgents =  Agents.getAllByRequest(request, true);
		Agents agents = allAgents.filterByUser(request);
		// Writes straight to the print stream, which is why getReturnedStream gives null.
		agents.listAgents(request, printStream, false);
	}
}
