/*
 * Reads an agent's status reply: a success line, a status line, an optional diagnostic when a
 * successful reply reports FAULT or BROKEN, and on failure an error resource that is thrown. Each
 * parsed response is stored in a static cache keyed by whether the main thread is running plus the
 * agent key, and getCachedAgentStatus reads it back for other responses such as IVP and error
 * replies. addResultXml writes STATUS, STATUS_TIME and STATUS_TIME_LONG, and the static getStatus
 * reads STATUS back from such XML.
 */
package com.sydalia.infra.agents.core.response;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.resource.ResourceStream;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * return status based on status returned from agent
 */
public class AgentResponseStatus extends AgentResponseSuccessIndication  // NOPMD
{
	/**
	 * Shared across all instances and threads; a later reply for the same key replaces the earlier
	 * entry.
	 */
	private static Hashtable<String, AgentResponseStatus> m_agentsStatusCache = new Hashtable<String, AgentResponseStatus>();
	
	private AgentStatus m_status = AgentStatus.UNKNOWN;
	/**
	 * Zero means no status has been read yet; addResultXml then writes an empty STATUS_TIME and
	 * "0" for STATUS_TIME_LONG.
	 */
	private long m_statusTime = 0;
	private UiMessage m_diagnostic;
	
	/**
	 * Add result to XML document
	 */
	public void addResultXml(Element response) throws PssInternalException
	{
		response.addContent(new Element("STATUS").setText(getStatus()));
		String time = "";
		if(m_statusTime != 0)
			time = PsDateFormat.formatGMT(m_statusTime);
		response.addContent(new Element("STATUS_TIME").setText(time));
		response.addContent(new Element("STATUS_TIME_LONG").setText(Long.toString(m_statusTime)));
	}

	/**
	 * get status from XML
	 * @param response
	 * @return
	 * @throws PssInternalException
	 */
	public static String getStatus(Element response) throws PssInternalException
	{
		// The path agent-response/STATUS matches the element that toXml and addResultXml produce.
		String status = new XmlFlat(response).getElementText(AgentResponse.RESPONSE+"/"+"STATUS");
		return status;
	}
	
	protected void analyzeResponse(Throwable sendIvpError) throws PssInternalException
	{
		boolean success = isSuccess();
      // The status line is read even when the reply reports failure, before the error resource
      // that follows it.
      readStatus(success);
      if (!success)
   	   handleFailFromAgent();
	}

	/**
	 * read agent's status
	 * @param success
	 * @throws PssInternalException
	 */
	private void readStatus(boolean success) throws PssInternalException
   {
	   String status = readLine();
	   if (status == null)
	      throw new InfraException(null, "missing status on agent response. Status should be one of (+START, +STOP, etc.)");
	   m_status = AgentStatus.produce(status);
	   if (success && (AgentStatus.FAULT == m_status || AgentStatus.BROKEN == m_status))
		   readDiagnostic();
	   // The cache is written before handleFailFromAgent runs, so even a failed reply's status is
	   // cached.
	   saveStatusCacheNow();
   }

	/**
	 * read optional diagnostic from agent stream
	 * @throws PssInternalException
	 */
	private void readDiagnostic() throws PssInternalException
   {
	   ResourceStream resourceStream = new ResourceStream(getReader());
	   resourceStream.setMustProvideResource(false);
	   m_diagnostic = resourceStream.readResource();
   }

	/**
	 * cache agent's status
	 * @throws PssInternalException
	 */
	private void saveStatusCacheNow() throws PssInternalException
   {
		boolean prefix = MainThread.isMainThread();
		m_statusTime = System.currentTimeMillis();
		// The key is the boolean's text joined to the agent key, e.g. "true" plus the key on the
		// main thread, so main and other threads keep separate entries for the same agent.
		m_agentsStatusCache.put(prefix+getAgent().getKey(false), this);
   }

	/**
	 * read error from response (without success/failure) and throw as exception
	 * @throws PssInternalException
	 */
	private void handleFailFromAgent() throws PssInternalException
   {
	   UiMessage uiMessage = new ResourceStream(getReader()).readResource();
	   InfraException exception = new InfraException(uiMessage);
	   exception.setLogData("1001606", null);
	   throw exception;
   }
   
	public static AgentResponseStatus getCachedAgentStatus(AgentWithStatus agent) throws PssInternalException
   {
		boolean prefix = MainThread.isMainThread();
		AgentResponseStatus response = m_agentsStatusCache.get(prefix + agent.getKey(false));
		return response;
   }
	public String getStatus() {
		return m_status.getCode();
	}

	public UiMessage getDiagnostic() {
		return m_diagnostic;
	}

	public AgentStatus getAgentStatus() {
		return m_status;
	}

	public long getStatusTime() {
		return m_statusTime;
	}

	public void setStatusTime(long time) {
		m_statusTime = time;
	}

	public void setStatus(AgentStatus status) {
		m_status = status;
	}
}
