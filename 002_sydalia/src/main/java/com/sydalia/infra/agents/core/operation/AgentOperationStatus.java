/*
 * Describes the read-only status query: request code and description are both "status", the reply
 * is parsed by AgentResponseStatus, and the view permission suffices. Start and stop use the same
 * reply parser, so all three produce the same status elements.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * return agent's status
 */
public class AgentOperationStatus extends AgentOperation // NOPMD
{

	public static final String OPERATION_CODE = "status";

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequestCode()
	 */
	public String getRequestCode() {
		return OPERATION_CODE;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequestDescription()
	 */
	public String getRequestDescription() {
		return OPERATION_CODE;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequestHandler()
	 */
	public AgentResponse getRequestHandler() {
		return new AgentResponseStatus();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequiredPermission()
	 */
	protected Permission getRequiredPermission() throws PssInternalException {
		// Returns the view permission, the same level the log operation requires, rather than the
		// execute level used by operations that change the agent.
		return UserPermissionsManager.ADMINISTRATE_VIEW;
	}

}
