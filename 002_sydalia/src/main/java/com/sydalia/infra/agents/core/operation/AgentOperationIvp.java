/*
 * Describes the IVP operation: its request code, description, reply handler, timeout and required
 * permission. The handler is AgentResponseIvp, and AgentResponse.sendAndAnalyze treats this class
 * specially: if sending the request fails, the failure is still passed to the handler's analysis
 * instead of being stored as the result error.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * issue IVP on agent
 */
public class AgentOperationIvp extends AgentOperation // NOPMD
{
	public static final String OPERATION_CODE = "ivp";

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
		// The description, not the code, is what AgentResponse puts into error parameters and log
		// data, so errors for this operation show "verify".
		return "verify";
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequestHandler()
	 */
	public AgentResponse getRequestHandler() {
		return new AgentResponseIvp();
	}

	/**
	 * 15 minutes
	 */
	public int getRequestTimeout() {
		// 15 × 60 × 1000 gives 900,000. The other operation classes shown here do not override
		// this method.
		return 15*60*1000;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequiredPermission()
	 */
	protected Permission getRequiredPermission() throws PssInternalException {
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

}
