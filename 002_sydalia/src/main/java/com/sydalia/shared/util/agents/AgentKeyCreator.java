package com.sydalia.shared.util.agents;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentPerInstance;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Makes the key under which the agents registry holds an agent: the installation id, followed,
 * for an agent per instance, by the separator and the instance id, such as "12__5".
 */
public class AgentKeyCreator
{
	private String m_key;

	public AgentKeyCreator(int installationId)
	{
		// A key for the whole installation is the bare id, such as "12".
		m_key = Integer.toString(installationId);
	}

	public AgentKeyCreator(int installationId, int instanceId)
	{
		// KEY_SEPARATOR must stay a String. As a char it would be added to installationId as a
		// number.
		m_key = installationId + AgentPerInstance.KEY_SEPARATOR + instanceId;
	}

	/**
	 * @param instanceId the instance id, or null for an agent of the whole installation
	 * @throws NumberFormatException when an id is not a number
	 */
	public static AgentKeyCreator getKeyCreator(String installationId, String instanceId)
	{
		// Only null means no instance; an empty string reaches parseInt and throws
		// NumberFormatException.
		if (instanceId == null)
		{
			return new AgentKeyCreator(Integer.parseInt(installationId));
		}
		return new AgentKeyCreator(Integer.parseInt(installationId), Integer.parseInt(instanceId));
	}

	public String getAgentKey()
	{
		return m_key;
	}

	/**
	 * @throws PssInternalException when the registry holds no agent of the key
	 */
	public AgentWithStatus getAgent() throws PssInternalException
	{
		// A fresh registry is loaded on every call, so each lookup reads the current agents and
		// repeats the full load.
		Agents typeRegistry = new Agents();
		typeRegistry.loadAll(true, false);
		return typeRegistry.getAgent(m_key, true);
	}
}
