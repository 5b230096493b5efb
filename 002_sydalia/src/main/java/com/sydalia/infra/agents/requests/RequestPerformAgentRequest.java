package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.FactoryAgentOperation;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Perform a custom request by sending the agent a CS command and write the result to the response
 */
public class RequestPerformAgentRequest implements InterfaceRequestXml
{


	//
	// PUBLIC METHODS
	//


	/**
	 * REQUEST CODE - perform agent operation on an agent
	 */
	public static final String REQUEST_CODE = "perform-agent-request";
	
	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#doWork(Element, Element)
	 */
	public void doWork(Element request, Element response) throws Throwable
	{
		//
		// 01. Get the selected agent
		//
		AgentWithStatus agent = Agents.getAllByRequest(request, true).getAgentByKey(request);

		//
		// 02. Get the operation
		//
		String command = request.getChildText("command");
		// The command text picks the operation through the factory; a missing command tag passes
		// null to produce.
		AgentOperation operation = new FactoryAgentOperation().produce(command);
		
		//
		// 03. Handle the process
		//
		AgentResponse agentResponse = agent.handleRequest(operation, request, null);
		
		//
		// 04. add to response tag
		//
		Element result = agentResponse.toXml(false);
		// The agent's response becomes the request result as is; handleRequest gets no third
		// argument.
		response.addContent(result);
	}
	
	
	/**
	 * @see com.sydalia.shared.util.requests.InterfaceRequest#getReturnedStream
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
