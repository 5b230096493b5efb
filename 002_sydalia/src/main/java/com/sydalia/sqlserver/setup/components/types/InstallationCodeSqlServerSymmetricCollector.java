package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSYC"; unlike the other SQ installation codes it is not tied to an instance.
 */
public class InstallationCodeSqlServerSymmetricCollector extends InstallationCode
{
	public InstallationCodeSqlServerSymmetricCollector()
	{
		super("SQSYC");
	}

	/**
	 * This section has no instance.
	 *
	 * @return true if this installation is always connected for an instance.
	 */
	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
