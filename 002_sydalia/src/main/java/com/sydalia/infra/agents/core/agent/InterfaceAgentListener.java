package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.agents.core.operation.AgentOperation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.InputStream;

/**
 * An agent of a listener (the basic listener or the focal point), whose start, stop and status
 * AgentBa handles for it.
 */
public interface InterfaceAgentListener {

	InstallationCode getInstallationCode();

	/**
	 * Same contract as AgentWithStatus.getKey(boolean), so an AgentWithStatus subclass fulfils it
	 * as it stands.
	 */
	String getKey(boolean translateKey) throws PssInternalException;

	String getProxyAlias() throws PssInternalException;

	/**
	 * The values for resource texts: product, installation, server and proxy.
	 */
	Parameters getResourceParameters() throws PssInternalException;

	DbServer getServer();

	boolean isWindowsMachine() throws PssInternalException;

	/**
	 * Sends the request through the agents' channel, not through the listener's own handling.
	 */
	InputStream prepareAndSendRequestSuper(AgentOperation request) throws PssInternalException;
}
