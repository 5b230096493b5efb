package com.sydalia.pw.agents;

/**
 * One row of the agent availability table: an instance, its proxy, its agent (technology code)
 * and whether the agent was up (1) or not (0).
 */
public class AgentAvailability
{
	public long m_instanceId;
	public long m_proxyId;
	public String m_agentName;
	public int m_agentStatus;

	/**
	 * The fields are public and read directly; the constructor takes them in the order of the row.
	 */
	public AgentAvailability(long instanceId, long proxyId, String agentName, int agentStatus)
	{
		m_instanceId = instanceId;
		m_proxyId = proxyId;
		m_agentName = agentName;
		m_agentStatus = agentStatus;
	}
}
