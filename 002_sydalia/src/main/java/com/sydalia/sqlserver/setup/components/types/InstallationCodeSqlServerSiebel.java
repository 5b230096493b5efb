package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSBL"; every instance of this installation is tied to a database instance.
 */
public class InstallationCodeSqlServerSiebel extends InstallationCode
{
	public InstallationCodeSqlServerSiebel()
	{
		super("SQSBL");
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
