/*
 * Describes the start operation and carries the credentials it needs: a user name and a password
 * that is stored in encrypted form and decrypted only when read. The reply is parsed as an agent
 * status by AgentResponseStatus, the same parser used for status and stop.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * start an agent
 */
public class AgentOperationStart extends AgentOperation // NOPMD
{
	private String m_user;
	/**
	 * Holds the value passed to setPassword unchanged; nothing in this class encrypts it, so
	 * callers must pass ciphertext.
	 */
	private String m_encryptedPassword;

	public static final String OPERATION_CODE = "start";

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

	public void setUser(String user) {
		m_user = user;
	}

	/**
	 * set user password, must had been encrypted
	 * @param password
	 */
	public void setPassword(String password) {
		m_encryptedPassword = password;
	}
	public String getUser() {
		return m_user;
	}
	/**
	 * Decrypts on every call with a new I3Encrypt, so the plain password is never kept in a field
	 * of this object.
	 */
	public String getPassword() throws PssInternalException {
		try {
			I3Encrypt encrypt = new I3Encrypt();
			return encrypt.decrypt(m_encryptedPassword);
		} catch (InfraException e) {
			// Wraps a decryption failure in a new InfraException with the original exception
			// attached as its cause.
			throw new InfraException(e, "encryption error");
		}
	}

	/* (non-Javadoc)
	 * @see com.sydalia.infra.agents.core.operation.AgentOperation#getRequiredPermission()
	 */
	protected Permission getRequiredPermission() throws PssInternalException {
		// Starting changes the agent, so the execute permission is returned.
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

}
