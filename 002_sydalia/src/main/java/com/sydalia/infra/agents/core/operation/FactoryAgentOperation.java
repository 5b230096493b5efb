/*
 * Maps a command string to a new operation object by exact, case-sensitive comparison with each
 * operation class's OPERATION_CODE; an unrecognised command raises InfraException with the command
 * in its message.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/*
 * Creates instances of AgentRequest according to the command
 */
public class FactoryAgentOperation  // NOPMD
{
	public AgentOperation produce(String command) throws PssInternalException
	{
		AgentOperation request;
		// A null command fails here with NullPointerException, since equals is called on it.
		if (command.equals(AgentOperationStatus.OPERATION_CODE))
			request = new AgentOperationStatus();
		else if (command.equals(AgentOperationStart.OPERATION_CODE))
			request = new AgentOperationStart();
		else if (command.equals(AgentOperationStop.OPERATION_CODE))
			request = new AgentOperationStop();
		else if (command.equals(AgentOperationLog.OPERATION_CODE))
			request = new AgentOperationLog();
		else if (command.equals(AgentOperationIvp.OPERATION_CODE))
			request = new AgentOperationIvp();
		else
			throw new InfraException(null, "unknown command ("+command+")");
		return request;
	}

}
