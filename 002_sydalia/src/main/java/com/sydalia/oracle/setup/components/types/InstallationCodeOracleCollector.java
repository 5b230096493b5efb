/*
 * Installation code "ORCOL" for the Oracle collector, which is always reported as connected to a
 * database instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleCollector extends InstallationCode
{

	public InstallationCodeOracleCollector()
	{
		super("ORCOL");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
