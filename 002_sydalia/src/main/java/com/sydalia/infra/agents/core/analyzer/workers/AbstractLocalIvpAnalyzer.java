/*
 * Keeps its own reference to the agent from initialize, because the base field is private, and
 * exposes it to local analyzers; getAgent returns null until initialize runs.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;

public abstract class AbstractLocalIvpAnalyzer extends AbstractIvpAnalyzer {

	private AgentWithStatus m_agent;

	public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote) {
		super.initialize(agent, settings, isFromRemote);
		m_agent = agent;
	}

	protected AgentWithStatus getAgent() {
		return m_agent;
	}

}
