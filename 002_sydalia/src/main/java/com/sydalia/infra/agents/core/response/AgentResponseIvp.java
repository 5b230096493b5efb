package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.core.analyzer.IvpFactory;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiMessages;

import org.jdom.Element;

/**
 * read IVP response from agent
 */
public class AgentResponseIvp extends AgentResponseSuccessIndication  // NOPMD
{
	/**
	 * Collects agent and local IVP messages with duplicates removed; these are stored and
	 * reported.
	 */
	private UiMessages m_messages = new UiMessages();
	
	/**
	 * Add result to XML document
	 */
	public void addResultXml(Element response) throws PssInternalException
	{
		AgentResponseStatus status = AgentResponseStatus.getCachedAgentStatus(getAgent());
		if(status != null)
			status.addResultXml(response);
		// IVP_ERRORS and the creation time appear only when there is at least one message.
		if (m_messages.size() > 0)
		{
			Element errors = new Element("IVP_ERRORS");
			errors.addContent(m_messages.toXml());
			response.addContent(errors);
			String now = PsDateFormat.formatGMT(System.currentTimeMillis());
			response.addContent(new Element("IVP_CREATE_TIME").setText(now));
		}
	}
	
	/**
	 * analyze IVP response from agent
	 */
	protected void analyzeResponse(Throwable sendIvpError) throws PssInternalException
	{
		// delete existing data even if can not run IVP !
		getAgent().deleteIvp();
		
		// get IVP messages from agent
		getPsControlMessages(sendIvpError);
		
		// get additional IVP messages from I3
		getIvpAdditionalMessages();
		
		// if messages exists, save them in agent table
		if (m_messages.size() > 0)
		{
			// Runs after the delete above, so when no messages are found the agent is left with no
			// IVP rows.
			getAgent().insertIvp(m_messages);
		}
	}

	/**
	 * read messages from ps-control
	 */
	private void getPsControlMessages(Throwable sendIvpError) throws PssInternalException
   {
		try
		{
			// Rethrown so the send failure goes through the same logging path as a failed reply
			// and is added to the messages.
			if (sendIvpError != null)
				throw sendIvpError;
			boolean isSuccess = isSuccess();
			if (!isSuccess)
               readIvpMessages();
		}
		catch (Throwable t) // NOPMD
		{
			// Errors become IVP messages and are not thrown, so the local analysis below still
			// runs.
			AbstractIvpAnalyzer.logAgentIvpError(t, getAgent(), m_messages);
		}
   }

	/**
	 * read messages created by I3.
	 */
	private void getIvpAdditionalMessages() throws PssInternalException
	{
		IvpFactory analyzer = new IvpFactory(getAgent());
		UiMessages messages = analyzer.analyze();
		m_messages.addIfNotExist(messages);
	}
	
	/**
	 * read IVP messages from ps-control
	 * @throws PssInternalException
	 */
	private void readIvpMessages() throws PssInternalException
	{
		ResourceStream resourceStream = new ResourceStream(getReader());
		// Each entry must be a resource; other text causes an error, which is logged as an IVP
		// message.
		resourceStream.setMustProvideResource(true);
		try
		{
			m_messages.addIfNotExist(resourceStream.readAllResources());
		} catch (Exception e)
		{
			throw new InfraException(e, "error reading ivp messages");
		}
	}
	
	public UiMessages getIvpMessages()
	{
		return m_messages;
	}
}
