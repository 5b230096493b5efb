package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * Perform AgentOperation on a batch of processes
 */
public class RequestControlAgents extends GuiApiProgress
{

	//
	// 01. GuiApiProgress implementation
	//


	/**
	 * REQUEST CODE - perform agent operation on a list of agents
	 */
	public static final String REQUEST_CODE = "control-agents-init";


	/**
	 * @see GuiApiProgress#returnResultDuringProgress
	 */
	public boolean returnResultDuringProgress()
	{
		// Lets the progress framework hand out partial results while the batch is still running.
		return true;
	}


	/**
	 * @see GuiApiProgress#performRequest(Element, Element)
	 */
	public void performRequest(Element request, Element response) throws Throwable
	{
		//
		// 01. Get all the selected agents
		//
		LinkedList<AgentWithStatus> agentList = Agents.getAllByRequest(request, true).getByKeys(request);

		//
		// 02. Get the list handled
		//
		AgentsController controller = new AgentsController(request, response, agentList, this, false);
		// The controller writes results into the response itself; the false flag is passed as it
		// stands.
		controller.handleAgents();
	}
}
