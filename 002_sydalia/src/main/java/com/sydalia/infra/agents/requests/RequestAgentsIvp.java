package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsIvp;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.LinkedList;

import org.jdom.CDATA;
import org.jdom.Element;

/**
 * IVP request marked as a main thread; it returns the report text in one result element and
 * signals progress completion only after the response is filled.
 */
public class RequestAgentsIvp extends GuiApiProgress
{
	
	/**
	 * REQUEST CODE
	 */
	public static final String REQUEST_CODE = "agents-ivp";

		
	/**
	 * RESULT tag
	 */
	public static final String RESULT = "result";

	
	//
	// PUBLIC METHODS
	//

	
	/**
	 * @see com.sydalia.shared.util.requests.progress.GuiApiProgress#performRequest(Element request, Element response)
	 */
	public void performRequest(Element request, Element response) throws Throwable
	{
		//
		// Add this thread to main threads
		//
		MainThread.setMainThread(true);
		
		//
		// Build language with messages
		//
		UiLanguage language = new UiLanguage(request);
		
		//
		// Get the Agent list
		//
		LinkedList<AgentWithStatus> agentList = Agents.getAllByRequest(request, true).getByKeys(request);
	
		//
		// Run the IVP
		//
		AgentsIvp ivp = new AgentsIvp(agentList, this, language);
		// Runs the IVP over the requested agents in order, reporting progress through this
		// request, with messages built in the request's language.
		String resultIvp = ivp.runIvp();
	
		//
		// Build response
		//
		Element result = new Element(RESULT);
		// CDATA keeps markup or special characters in the IVP report from being parsed as XML.
		result.addContent(new CDATA(resultIvp));
		response.addContent(result);
		
		//
		// Say to the Progress Thread: "perform has finished"
		//
		GuiApiProgress.updateProgressCompleted(this);
	}
}
