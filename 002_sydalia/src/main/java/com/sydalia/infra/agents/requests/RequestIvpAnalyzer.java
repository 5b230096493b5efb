/*
 * Runs a set of IVP analyzers against an agent described entirely in the request XML, and replies
 * with their combined UI messages. Each "analyzer-settings" child builds its own analyzer, which
 * runs on the local machine. A failure in one analyzer is turned into messages and does not stop
 * the others.
 */
package com.sydalia.infra.agents.requests;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

public class RequestIvpAnalyzer implements InterfaceRequestXml
{

	//
	// 01. InterfaceRequestXml methods
	//

	
	/**
	 * REQUEST CODE
	 */
	public static final String REQUEST_CODE = "ivp-analyzer";	

	
    /**
     * @see InterfaceRequestXml#doWork
     */
    public void doWork(Element request, Element response) throws Throwable
    {
		//
		// Add this thread to main threads
		//
		MainThread.setMainThread(true);
		
    	//
		// Resolve parameters
		//
		Element agentXml = XmlUtility.getChildMandatory(request, "agent-xml");
		// The agent is built from the supplied XML, not looked up among loaded agents.
		AgentVirtual agent = new AgentVirtual(agentXml);
		UiMessages messages = new UiMessages();

		//
		// Run each analyzer under ivp
		// Notice that each analyzer run separately to know who fail and who success
		//
		for(Element analyzerXml : XmlUtility.getChildren(request, "analyzer-settings"))
		{
			// addIfNotExist keeps identical messages from several analyzers from appearing twice;
			// with no "analyzer-settings" children, the response gets the XML of an empty
			// UiMessages.
			messages.addIfNotExist(runAnalyzer(agent, analyzerXml));
		}
		
		//
		// Add the results
		//
		response.addContent(messages.toXml());
    }
    
    
    /**
     * run a single analyzer
     */ 
    private UiMessages runAnalyzer(AgentVirtual agent, Element settingsXml) throws PssInternalException
    {
    	try
    	{
    		return runAnalyzerWorker(agent, settingsXml);
    	}
    	catch(Exception e)
    	{
    		// Any Exception from building or running the analyzer is logged into a fresh message
    		// set so the loop can move on to the next analyzer; an error thrown by the logging
    		// call itself is not caught here.
    		UiMessages messages = new UiMessages();
    		AbstractIvpAnalyzer.logAgentIvpError(e, agent, messages);
    		return messages;
    	}
    }
    
    
    /**
     * run a single analyzer
     */ 
    private UiMessages runAnalyzerWorker(AgentVirtual agent, Element settingsXml) throws PssInternalException
    {
    	AnalyzerSettings settings = new AnalyzerSettings(settingsXml);
		// The cast requires the settings to produce a remote analyzer; any other kind raises
		// ClassCastException, which runAnalyzer reports as that analyzer's error.
		AbstractRemoteIvpAnalyzer analyzer = (AbstractRemoteIvpAnalyzer) settings.produceAnalyzer(agent, true);
		analyzer.analyzeOnLocalMachine();
		UiMessages messages = analyzer.getMessages();
		return messages;
    }
    

    /**
	 * @see com.sydalia.shared.util.requests.InterfaceRequestXml#getReturnedStream
	 */
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}
}
