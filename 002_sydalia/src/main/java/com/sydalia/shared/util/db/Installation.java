package com.sydalia.shared.util.db;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * An installation of the infra database read by id, for the questions the schedulers ask about
 * its type.
 */
public class Installation
{
	private final DbInstallation m_installation;
	private final DbInstallationType m_type;

	/**
	 * @throws PssInternalException when there is no installation with this id
	 */
	public Installation(int installationId) throws PssInternalException
	{
		// Loaded in the constructor, so a missing id fails here and not in a getter.
		m_installation = DbInstallation.loadById(installationId, true);
		// The type is kept, so isPerInstance and isAgent read it from here.
		m_type = m_installation.getType();
	}

	public int getId() throws PssInternalException
	{
		return m_installation.getId();
	}

	/** True when the installation type has one collector per instance, not per server. */
	public boolean isPerInstance() throws PssInternalException
	{
		return m_type.getPerInstance();
	}

	public boolean isAgent() throws PssInternalException
	{
		return m_type.getIsAgent();
	}
}
