package com.sydalia.infra.agents.core;

import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The agents of all servers, but those of template instances, loaded once for the status tasks;
 * a cache update drops them so the next use loads them again.
 */
public class CachedAgents {
	private static Agents m_agents = null;

	public static synchronized Agents getAllAgentsWithoutTemplate() throws PssInternalException {
		if (m_agents == null) {
			// The set is loaded into a local first and only then stored, so a loadAll that throws
			// leaves the cache empty for the next call.
			Agents agents = new Agents();
			agents.loadAll(false, true);
			m_agents = agents;
		}
		return m_agents;
	}

	public static synchronized void clearCache() {
		m_agents = null;
	}
}
