/*
 * Runs an agent check and collects its findings as UI messages instead of throwing. initialize
 * stores the agent, settings and a new message list, and it must run before analyze, getMessages
 * or addMessage, because those fields start null. analyze calls the subclass's analyzeOnMain and
 * turns any exception into a logged warning plus one generic message.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

public abstract class AbstractIvpAnalyzer {

	public static final String MAX_SIZE_MEGA = "max-size-mega";

	private UiMessages m_messages;
	private AgentWithStatus m_agent;
	private AnalyzerSettings m_settings;

	/**
	 * isFromRemote is unused at this level and is left for subclasses. Each call replaces the
	 * message list, so messages from an earlier run are dropped.
	 */
	public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote) {
		m_messages = new UiMessages();
		m_agent = agent;
		m_settings = settings;
	}

	public final void analyze() throws PssInternalException {
		// Any Exception from the check is absorbed here, so a failing check never stops the
		// caller. Only a failure while logging or recording leaves this method.
		try {
			analyzeOnMain();
		} catch (Exception e) {
			logAgentIvpError(e, m_agent, m_messages);
		}
	}

	protected abstract void analyzeOnMain() throws PssInternalException;

	public static void logAgentIvpError(Throwable e, AgentWithStatus agent, UiMessages messages) throws PssInternalException {
		InfraException infraException = new InfraException(e, "ivp analyze failed for " + agent.getAgentDescription(UiLanguage.DEFAULT));
		AgentsLogger.getLogger().warning("1001608", "ivp analyze failed", new Object[0], infraException);

		// The user sees this generic message, not the exception text; the details go only to the
		// log.
		UiMessage message = new UiMessage(11584, "part of ivp failed");
		messages.addIfNotExist(message);
	}

	public UiMessages getMessages() throws PssInternalException {
		return m_messages;
	}

	public AnalyzerSettings getSettings() {
		return m_settings;
	}

	protected void addMessage(UiMessage message) throws PssInternalException {
		m_messages.add(message);
	}

}
