package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQPPS"; every instance of this installation is tied to a database instance.
 */
public class InstallationCodeSqlServerPeopleSoft extends InstallationCode
{
	public InstallationCodeSqlServerPeopleSoft()
	{
		super("SQPPS");
	}

	/**
	 * @return true if this installation is always connected for an instance.
	 */
	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
