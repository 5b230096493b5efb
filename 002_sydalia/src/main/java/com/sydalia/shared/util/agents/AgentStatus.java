package com.sydalia.shared.util.agents;

import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The status an agent reports on its status line, such as "+START" or "+STOP".
 */
public class AgentStatus extends Code
{
	public static final AgentStatus START = new AgentStatus("START");
	public static final AgentStatus STOP = new AgentStatus("STOP");
	public static final AgentStatus FAULT = new AgentStatus("FAULT");
	public static final AgentStatus BROKEN = new AgentStatus("BROKEN");
	public static final AgentStatus UNKNOWN = new AgentStatus("UNKNOWN");

	/**
	 * produce recognises only the statuses in this array, so a new constant must be added here
	 * too.
	 */
	private static final AgentStatus[] ALL = { START, STOP, FAULT, BROKEN, UNKNOWN };

	private AgentStatus(String code)
	{
		super(code);
	}

	protected String getResourceTextPrefix()
	{
		// Texts come from resources such as IN_AGENT_STATUS_START. The prefix also keeps these
		// codes unequal to codes of other sets.
		return "IN_AGENT_STATUS_";
	}

	/**
	 * @param status a status line, with or without its leading "+"
	 * @throws InfraException when the status is not known
	 */
	public static AgentStatus produce(String status) throws PssInternalException
	{
		// Trimming comes before the "+" check, so " +start " gives START. A null status throws
		// NullPointerException.
		String code = status.trim();
		if (code.startsWith("+"))
		{
			code = code.substring(1);
		}
		for (AgentStatus agentStatus : ALL)
		{
			if (agentStatus.getCode().equalsIgnoreCase(code))
			{
				return agentStatus;
			}
		}
		// The message shows the status as it was given, before trimming.
		throw new InfraException(null, "unknown agent status (" + status + ")");
	}
}
