package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Random;

import org.jdom.Element;

public class ParallelRequest
{
	// all cli session ids that are not a user must start with CLI
	public static final String CLI_PREFIX = "CLI";
		
	private static final String PROCESS_INFORMATION = "process-information";

	private static final String ACTION = "action";
	
	private String m_clientMachine;

	private String m_sessionId;

	// action in this request
	private ParallelAction m_action;
	
	// parameters and setup process
	private SetupProcess m_process;
	
	/**
	 * Creates a request only with action and session info
	 */
	public ParallelRequest(String sessionId, ParallelAction action ) throws PssInternalException
	{
		m_sessionId = sessionId;
		m_action = action;
	}
	
	public ParallelRequest(GuiApi guiApi, Parameters parameters, ParallelAction action ) throws PssInternalException
	{
		m_action = action;		
		m_sessionId = getSessionId(guiApi,parameters);
		
		// if there is still no session and this is a CLI
		if(!GuiApi.isGuiMode(guiApi) && m_sessionId==null)
		{
			// create a session and keep it in the parameters
			m_sessionId = CLI_PREFIX+new EnhancedTime().getTimeForTextMessage()+"_"+(new Random()).nextLong();
			parameters.setParameter("session-id",m_sessionId);
		}
		
		init(parameters);		
	}
	
	public ParallelRequest(Element request) throws PssInternalException
	{
		Element data = request.getChild(PROCESS_INFORMATION);
		
		// get the session id
		m_sessionId = data.getChildText("session-id");
		
		// set the action
		m_action = data.getChildText(ACTION)==null ? null : ParallelAction.valueOf(data.getChildText(ACTION));
		
		// get the parameters and the setup process
		Parameters parameters = ParametersXml.produce(data,true);
		init(parameters);
	}
	 
	/**
	 * For a gui this is the session id
	 * For a cli this is the session id in the parameters, or null if there is none
	 */
	public static String getSessionId(GuiApi guiApi, Parameters parameters) throws PssInternalException
	{
		// get it form the gui
		if(GuiApi.isGuiMode(guiApi))
			return guiApi.getSessionId();
			
		// get it form the parameters
		return parameters.getParameterValue("session-id", false);
	}
	
	private void init(Parameters parameters) throws PssInternalException 
	{
		// set the client machine name
		if(m_clientMachine==null)
			m_clientMachine = parameters.getParameterValue("setup-client-machine", false);
		if(m_clientMachine==null)
			m_clientMachine = new SiteConfigParms().getLocalName();
		
		// create the setup process
		if(parameters!=null)
			m_process = new FactorySetupProcess().produce(parameters,null);			
	}

	public Element toXml() throws PssInternalException
	{
		Element main = new Element(PROCESS_INFORMATION);
		addContent(main,"session-id",m_sessionId);
		addContent(main,ACTION,m_action);

		// add parameters.
		// parameters contain the setup parameter So no need for the code for all
		main.addContent(ParametersXml.toXml(m_process.getParameters()));
	
		return main;
	}
	
	private void addContent(Element main, String name, Object value)
	{
		// Null values are left out of the XML rather than written as empty elements.
		if(value!=null)
			main.addContent(new Element(name).setText(value.toString()));
	}

	public String getSessionId()
	{
		return m_sessionId;
	}

	
	public String getClientMachine()
	{
		return m_clientMachine;
	}
	
	public ParallelAction getAction()
	{
		return m_action;
	}
	
	public SetupProcess getSetupProcess()
	{
		return m_process;
	}
	
	
	public String toString()
	{
		String result = "Request: session("+m_sessionId+") action ("+m_action+") process("+m_process+") ";
		if(m_process!=null)
			result+= "parameters\n"+m_process.getParameters();
		
		return result;
	}
}
