package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.agents.core.operation.AgentOperationIvp;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.ExceptionHandler;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.InputStream;

import org.jdom.Element;

/**
 * analyze response from agent
 */
public abstract class AgentResponse  // NOPMD
{
	/**
	 * Error number given to agent failures that carry their own code; the code and text are passed
	 * on as parameters.
	 */
	public static int ERROR_CODE_WRAPPER =  11509; // NOPMD // NO_UCD
	public static String RESPONSE = "agent-response"; // NOPMD
	
   private ScriptInputStreamFilter m_reader;
   private AgentWithStatus m_agent;
   private Throwable m_error;
   private Element m_originalRequest;
   private AgentOperation m_request;
   
	/**
	 * send given request to the agent and analyze reply
	 */
	public void sendAndAnalyze(AgentWithStatus agent, AgentOperation request, Element originalRequest, String alternateAgentResponse) throws PssInternalException
	{
		// Reset first so a reused handler does not report the error from an earlier call.
		m_error = null;
		m_agent = agent;
		if (m_agent == null)
			throw new InfraException(null, "agent is null");
		m_request = request;
		m_originalRequest = originalRequest;
		boolean sendIvpProblem = false;
		try
		{
			// A permission failure is caught below and stored in m_error, not thrown, because
			// sendIvpProblem is still false.
			request.verifyPermissions(originalRequest, agent);
			
			// Only a failure while sending an IVP request is still analyzed, so IVP data is
			// rebuilt even when the agent cannot be reached.
			sendIvpProblem = request instanceof AgentOperationIvp;
			sendRequestToAgent(request, alternateAgentResponse); 
			// Cleared after a successful send so that errors during analysis are stored directly
			// and not analyzed a second time.
			sendIvpProblem = false;
			analyzeResponseWrapper(null);
		}
		catch (Throwable t) // NOPMD
		{
			// For other operations, or for failures after the send, the error is kept for toXml
			// and nothing is thrown.
			if (!sendIvpProblem)
			{
				m_error = t;
				return;
			}
			try // NOPMD
			{
				analyzeResponseWrapper(t);
			} catch (Throwable t2) // NOPMD
			{
				m_error = t2;
			}
		}
		finally
		{
			// Closed on every path. m_reader stays null if sending failed before a reader was
			// made.
			if (m_reader != null)
				m_reader.close();
		}	
	}
	
	/**
	 * if InfraException is internafl general error code, replace it by agentExecutionFailed with no embedded message 
	 * @param agentException
	 * @param parameters
	 * @param request
	 * @return true if exception converted
	 * @throws PssInternalException
	 */
	public static boolean wrapWithGenrealError(InfraException agentException, Parameters parameters, AgentOperation request) throws PssInternalException
	{
		// Only errors with the generic code -1 are replaced; any specific code is kept and wrapped
		// instead.
		if (agentException.getUiMessage().getCode() != -1)
			return false;
		// Generic failure resource; it does not embed the original message text.
		agentException.setErrorNumber(11502); // NOPMD
		agentException.setParameters(parameters);
		agentException.setParameter("operation", request.getRequestDescription());
		return true;
	}
	
	/**
	 * wrap agent response analyze with error processing
	 */
	private void analyzeResponseWrapper(Throwable sendIvpError) throws PssInternalException
	{
		try
		{
			analyzeResponse(sendIvpError);
		} catch (PssInternalException e) // NOPMD
		{
			InfraException agentException = new InfraException(e, "error in agent response");
			// When the error has a specific code, it is wrapped under ERROR_CODE_WRAPPER with the
			// original code and text translated for the agent's language.
			if (wrapWithGenrealError(agentException, m_agent.getResourceParameters(), m_request) == false)
			{
				int originalCode = e.getUiMessage().getCode();
				UiLanguage language = m_agent.getLanguage();
				String originalDescription = e.getUiMessage().getText(language, false);
				agentException.setErrorNumber(ERROR_CODE_WRAPPER);
				agentException.setParameters(m_agent.getResourceParameters());
				agentException.setParameter("code", originalCode);
				agentException.setParameter("message", originalDescription);
				agentException.setParameter("operation", m_request.getRequestDescription());
			}
			// Default log resource, replaced by the original exception's resource when log data
			// exists.
			String logResource = "1001600";
			if (agentException.logDataExists())
				logResource = e.getLogResource();

			// log the agent's reply
			agentException.setLogData(logResource, new Object[]{m_agent.getProductCode(), m_agent.getInstallationCode(), m_agent.getServer().getName(), m_request.getRequestDescription()});
			// Adds the raw agent reply read so far to the log. This assumes the send succeeded and
			// m_reader is set.
			agentException.addLogAdditionalParameter(m_reader.getAccumulatedStreamData());
			throw agentException;
		}
	}
	
	
	/**
	 * Add result to XML document and return generated XML
	 * @param convertErrorToResource
	 * @return Element
	 * @throws PssInternalException
	 */
	public Element toXml(boolean convertErrorToResource) throws PssInternalException
	{
		return toXml(convertErrorToResource, false);
	}
	
	public Element toXml(boolean convertErrorToResource, boolean translateKey) throws PssInternalException
	{
		// Always includes the agent key. On error, the last cached status is added when one
		// exists, so the caller still sees a status.
		Element response = new Element(RESPONSE);

		// add key to XML
		Element key = new Element("AGENT_KEY");
		key.setText(m_agent.getKey(translateKey));
		response.addContent(key);
		
		// error
		if (m_error != null)
		{
			Element error = ExceptionHandler.logAndReturnXmlError(m_error, AgentsLogger.getLogger());
			if (convertErrorToResource)
				error.setName("resource");
			response.addContent(error);
			AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(getAgent());
			if(status != null)
				status.addResultXml(response);
			
		}
		// no error
		else
			addResultXml(response);
		return response;
	}
	
	/**
	 * inherited must add result to XML document
	 */
	public abstract void addResultXml(Element response) throws PssInternalException;
	
	/**
	 * send request to agent and receive result, unless fake result given
	 */
	private void sendRequestToAgent(AgentOperation request, String alternateAgentResponse) throws PssInternalException
	{
		InputStream agentResult;
		// A non-null alternate reply is parsed in place of a real call to the agent.
		if (alternateAgentResponse == null)
			agentResult = m_agent.prepareAndSendRequest(request);
		else
			agentResult = new EnhancedString(alternateAgentResponse).getInputStream();
		m_reader = new ScriptInputStreamFilter(agentResult);
	}
	
	/**
	 * return stream reader
	 * @return
	 */
	protected ScriptInputStreamFilter getReader()
	{
		return m_reader;
	}
	
	protected AgentWithStatus getAgent()
	{
		return m_agent;
	}
	
	protected Element getOriginalRequest()
	{
		return m_originalRequest;
	}

	/**
	 * Get the entire line. Line does not include the line terminator
	 * @return String
	 * @throws PssInternalException
	 */
	protected String readLine() throws PssInternalException
	{
		try
		{
			String line = m_reader.readLine();
			// A null return means end of stream and is passed on to callers, which treat it as
			// missing data.
			if (line != null)
				AgentsLogger.getLogger().finer("line from agent ("+m_agent.getAgentDescription(UiLanguage.DEFAULT)+") is:\n"+line);
			return line;
		} catch (PssInternalException e) // NOPMD
		{
			throw new InfraException(e, "error reading line from agent response");
		}
	}

	/**
	 * analyze response from agent
	 */
	protected abstract void analyzeResponse(Throwable sendIvpError) throws PssInternalException;
	
	public Throwable getResultError() 
	{
		return m_error;
	}
}
