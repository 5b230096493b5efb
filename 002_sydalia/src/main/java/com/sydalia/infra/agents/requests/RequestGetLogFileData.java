package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Fetches one agent log file; doWork stores the stream in a field and getReturnedStream hands it
 * back, so one instance serves one request, called in that order.
 */
public class RequestGetLogFileData implements InterfaceRequestXml
{


	//
	// PUBLIC MEMBERS
	//


	/**
	 * Request name
	 */
	public static final String REQUEST_CODE = "get-agent-log-file-data";


	//
	// PRIVATE MEMBERS
	//


	/**
	 * log file
	 */
	private InputStream m_log;


	//
	// PUBLIC METHODS
	//


	/**
	 * @see InterfaceRequestXml#doWork(Element, Element)
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		//
		// Get the agent from request
		//
		AgentWithStatus agent = Agents.getAllByRequest(request, true).getAgentByKey(request);

		//
		// Get file name
		//
		String file = request.getChildText("FILE");
		
		//
		// Get server id
		//
		int serverId = XmlUtility.getChildTextMandatoryAsInt(request, "SERVER_ID");

		//
		// Get file data
		//
		m_log = agent.getLogFile(file, serverId);
	}


	/**
	 * @see InterfaceRequestXml#getReturnedStream()
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		// Null until doWork has run.
		return m_log;
	}
}
