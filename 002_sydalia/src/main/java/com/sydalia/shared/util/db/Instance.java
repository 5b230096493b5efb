package com.sydalia.shared.util.db;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An instance of the infra database found by its name, which must be unique; its technology
 * (and its server, when a server name is given) must be the ones asked for.
 */
public class Instance
{
	private final DbInstance m_instance;

	/**
	 * @throws PssInternalException when there is no such instance
	 */
	public Instance(String technologyCode, String serverName, String instanceName, boolean includeUnmonitored) throws PssInternalException
	{
		// The name alone picks the instance; technology and server are checked afterwards, so an
		// instance of the same name with another technology is refused, not skipped.
		m_instance = DbInstance.loadByNameUnique(instanceName, includeUnmonitored, true);
		// Technology codes are compared with case, server names without it; a null server name
		// skips the server check.
		if (!m_instance.getTechnologyCode().getCode().equals(technologyCode)
				|| (serverName != null && !serverName.equalsIgnoreCase(m_instance.getServer().getName())))
			throw new InfraException(null, "No instance " + instanceName + " of technology " + technologyCode
					+ (serverName == null ? "" : " on server " + serverName));
	}

	public int getId()
	{
		return m_instance.getId();
	}

	public String getName() throws PssInternalException
	{
		return m_instance.getName();
	}
}
