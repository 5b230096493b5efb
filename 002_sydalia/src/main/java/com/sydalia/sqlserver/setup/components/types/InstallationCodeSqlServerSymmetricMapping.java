package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "SQSYM"; every instance of this installation is tied to a database instance.
 */
public class InstallationCodeSqlServerSymmetricMapping extends InstallationCode
{
	public InstallationCodeSqlServerSymmetricMapping()
	{
		super("SQSYM");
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
