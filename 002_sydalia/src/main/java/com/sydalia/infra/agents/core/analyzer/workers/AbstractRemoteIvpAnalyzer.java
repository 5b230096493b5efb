package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * This analyze might be get the agent on the i3fp or on the local machine.
 * each method run only if called from the local machine
 */
public abstract class AbstractRemoteIvpAnalyzer extends AbstractIvpAnalyzer {

	private AgentVirtual m_agent;

	/**
	 * The actual check for remote analyzers; analyzeOnMain does nothing for them.
	 */
	public abstract void analyzeOnLocalMachine() throws PssInternalException;

	public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote) {
		super.initialize(agent, settings, isFromRemote);
		if(isFromRemote) {
			// Set only when called from remote, so getAgent returns null otherwise; the cast fails
			// if the agent is not an AgentVirtual.
			m_agent = (AgentVirtual) agent;
		}
	}

	protected AgentVirtual getAgent() {
		return m_agent;
	}

	/**
	 * Final and empty so remote analyzers cannot do work through analyze().
	 */
	@Override
	final protected void analyzeOnMain() throws PssInternalException {
	}

}
