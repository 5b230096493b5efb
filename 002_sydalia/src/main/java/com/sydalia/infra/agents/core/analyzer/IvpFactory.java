/*
 * Runs IVP analysis for one agent by loading its analyzers, splitting them into local and remote
 * groups and merging their messages. Analyzer settings come from a static cache keyed by product
 * and installation code, and a fresh list of analyzers is produced on each call. Local analyzers
 * run in this process first. Remote analyzers are sent to the agent's server in a single request,
 * but only when the server's version is up to date; otherwise they are skipped. A failed remote
 * call is turned into messages instead of being thrown.
 */
package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiMessages;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.HashMap;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * @description Class in charge of starting IVP for a specific agent
 */

public class IvpFactory {
	/**
	 * A static cache shared by all factories and guarded by the class lock taken in
	 * loadAnalyzersSettings. It is never evicted.
	 */
	private static HashMap<String, AgentAnalyzers> m_agentsAnalzyers = new HashMap<String, AgentAnalyzers>();
	private AgentWithStatus m_agent;

	public IvpFactory(AgentWithStatus agent) {
		m_agent = agent;
	}

	/**
	 * start the actual analyze
	 */
	public UiMessages analyze() throws PssInternalException {
		UiMessages allMessages = new UiMessages();
		LinkedList<AbstractIvpAnalyzer> allAnalyzers = getAnalyzers();
		{

			LinkedList<AbstractIvpAnalyzer> filteredAnalzyers = filterAnalyzers(allAnalyzers, false);

			// on main
			{
				UiMessages messages = analyzeOnMain(filteredAnalzyers);
				allMessages.addIfNotExist(messages);
			}
		}

		if (isServerVersionOk()) {
			LinkedList<AbstractIvpAnalyzer> filteredAnalzyers = filterAnalyzers(allAnalyzers, true);
			{
				UiMessages messages = analyzeOnServer(filteredAnalzyers);
				allMessages.addIfNotExist(messages);
			}
		}

		return allMessages;
	}

	private boolean isServerVersionOk() throws PssInternalException {
		// Passes false to UpdatesCache.getServersVersions and then checks whether this agent's
		// server is up to date.
		ServersVersions versions = UpdatesCache.getServersVersions(false);
		
		if (versions.isServerUptoDate(m_agent.getServer())){
			return true;
		}
		
		return false;
	}

	/**
	 * Addresses the request by server id, for example "/server_id/7". Any exception while sending
	 * or reading the response is logged into a new message set through logAgentIvpError and
	 * returned, not rethrown.
	 */
	private UiMessages analyzeOnServer(LinkedList<AbstractIvpAnalyzer> analzyers) throws PssInternalException {
		Requestor requestor = new Requestor("in-agents-simple",
				new StringBuffer("/server_id/").append(m_agent.getServer().getId()).toString());

		Element data = getRequestData(analzyers);
		if (AgentsLogger.getLogger().isLoggerLevelEnabled(Level.FINE)) {
			AgentsLogger.getLogger().fine(new StringBuffer("sending request to agent ").append(m_agent).append("\n")
					.append(new XmlPrinter(data)).toString());
		}
		requestor.addRequest("ivp-analyzer", data);

		try {
			requestor.sendRequests();
			Element result = requestor.getFirstResponse();
			UiMessages messages = new UiMessages(result, true, null, null);
			return messages;
		} catch (Exception e) {
			UiMessages messages = new UiMessages();
			AbstractIvpAnalyzer.logAgentIvpError(e, m_agent, messages);
			return messages;
		}

	}

	/**
	 * Splits the analyzers by whether they are AbstractRemoteIvpAnalyzer instances, so each
	 * analyzer lands in exactly one of the two calls from analyze.
	 */
	private LinkedList<AbstractIvpAnalyzer> filterAnalyzers(LinkedList<AbstractIvpAnalyzer> currentAnalzyers, boolean forRemote) {
		LinkedList<AbstractIvpAnalyzer> filteredAnalzyers = new LinkedList<AbstractIvpAnalyzer>();

		for (AbstractIvpAnalyzer analzyer : currentAnalzyers) {
			// if we're working on the server, keep only the remote analyzers
			if (forRemote) {
				if (analzyer instanceof AbstractRemoteIvpAnalyzer) {
					filteredAnalzyers.add(analzyer);
				}
			} else// if we're working on the main
			{
				// the remote analyzers are run later on the server
				if (!(analzyer instanceof AbstractRemoteIvpAnalyzer)) {
					filteredAnalzyers.add(analzyer);
				}
			}
		}

		return filteredAnalzyers;
	}

	/**
	 * The wrapper element holds the agent's XML, with the instance always included and renamed to
	 * AgentVirtual.ROOT, followed by each remote analyzer's settings in list order.
	 */
	private Element getRequestData(LinkedList<AbstractIvpAnalyzer> analzyers) throws PssInternalException {
		Element data = new Element("dummy");
		Element agent = m_agent.toXml(false, true);
		agent.setName(AgentVirtual.ROOT);
		data.addContent(agent);

		for (AbstractIvpAnalyzer analzyer : analzyers) {
			data.addContent(analzyer.getSettings().toXml());
		}
		return data;
	}

	/**
	 * Analyzers run one after another; an exception from any analyze call propagates and stops the
	 * remaining ones.
	 */
	private UiMessages analyzeOnMain(LinkedList<AbstractIvpAnalyzer> analyzers) throws PssInternalException {
		UiMessages allMessages = new UiMessages();
		for (AbstractIvpAnalyzer analyzer : analyzers) {
			analyzer.analyze();
			UiMessages analyzerMessages = analyzer.getMessages();

			allMessages.addIfNotExist(analyzerMessages);
		}

		return allMessages;
	}

	private LinkedList<AbstractIvpAnalyzer> getAnalyzers() throws PssInternalException {
		AgentAnalyzers analyzersSettings = loadAnalyzersSettings();
		LinkedList<AbstractIvpAnalyzer> analyzers = analyzersSettings.produceAnalyzers(m_agent);
		return analyzers;
	}

	/**
	 * the ivp settings are cached per product and installation code.
	 */
	private synchronized AgentAnalyzers loadAnalyzersSettings() throws PssInternalException {
		// The cache key is the product code string followed directly by the installation code
		// string.
		String key = new StringBuffer().append(m_agent.getProductCode().getCode())
				.append(m_agent.getInstallationCode().getCode()).toString();
		// The lookup and insert happen under the class lock, so concurrent factories for the same
		// key end up sharing one AgentAnalyzers.
		synchronized (IvpFactory.class) {
		AgentAnalyzers analyzers = m_agentsAnalzyers.get(key);
		if (analyzers != null) {
			return analyzers;
		}

		// does not exists, read settings
		analyzers = new AgentAnalyzers(m_agent.getProductCode(), m_agent.getInstallationCode());
		m_agentsAnalzyers.put(key, analyzers);

		return analyzers;
		}
	}
}
