package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSAP"; every instance of this installation is tied to a database instance.
 */
public class InstallationCodeSqlServerSap extends InstallationCode
{
	public InstallationCodeSqlServerSap()
	{
		super("SQSAP");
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
