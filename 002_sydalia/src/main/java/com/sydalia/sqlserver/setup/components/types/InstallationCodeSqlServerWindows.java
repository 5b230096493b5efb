package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQWIN"; every instance of this installation is tied to a database instance.
 */
public class InstallationCodeSqlServerWindows extends InstallationCode
{
	public InstallationCodeSqlServerWindows()
	{
		super("SQWIN");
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
