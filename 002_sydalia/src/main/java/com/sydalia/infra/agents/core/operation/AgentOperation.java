package com.sydalia.infra.agents.core.operation;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * A request sent to an agent: its code on the agent's command line, the handler of the agent's
 * reply, how long to wait for it and the permission the user needs.
 */
public abstract class AgentOperation // NOPMD
{
	/** The time to wait for the agent's reply, in milliseconds, unless an operation says otherwise. */
	public static final int DEFAULT_REQUEST_TIMEOUT = 2 * 60 * 1000;

	public abstract String getRequestCode();

	public abstract String getRequestDescription();

	public abstract AgentResponse getRequestHandler();

	protected abstract Permission getRequiredPermission() throws PssInternalException;

	/**
	 * 2 * 60 * 1000 = 120000 ms, two minutes. Operations that take longer override this.
	 */
	public int getRequestTimeout() {
		return DEFAULT_REQUEST_TIMEOUT;
	}

	/**
	 * Verifies that the user of the request may run this operation on the agent. A request made
	 * by the server itself (no request, or no user in it) is not checked.
	 */
	public void verifyPermissions(Element originalRequest, AgentWithStatus agent) throws PssInternalException {
		if (originalRequest == null || originalRequest.getChild("login-user-id") == null)
			return;
		// The user is built from the request itself.
		UserPermissionsManager user = new UserPermissionsManager(originalRequest);
		// Checked on the proxy of the agent's server, as AgentWithStatus.verifyPermission does.
		agent.verifyPermission(user, getRequiredPermission());
	}
}
