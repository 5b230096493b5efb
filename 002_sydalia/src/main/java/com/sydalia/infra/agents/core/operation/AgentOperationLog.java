/*
 * Describes the operation that fetches an agent's log list, pairing the code "log" with
 * AgentResponseLog as the reply parser. The same string serves as both request code and
 * description, and the description is what AgentResponse puts into error parameters and log data.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseLog;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * return log files from agent
 */
public class AgentOperationLog extends AgentOperation // NOPMD
{
	public static final String OPERATION_CODE = "log";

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
		return new AgentResponseLog();
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequiredPermission()
	 */
	protected Permission getRequiredPermission() throws PssInternalException {
		// Viewing permission is enough here, unlike start, stop and IVP, which return the execute
		// permission.
		return UserPermissionsManager.ADMINISTRATE_VIEW;
	}

}
