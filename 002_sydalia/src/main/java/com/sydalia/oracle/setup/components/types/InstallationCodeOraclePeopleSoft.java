/*
 * Installation code "ORPPS" for Oracle PeopleSoft, which is always reported as connected to a
 * database instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOraclePeopleSoft extends InstallationCode
{

	public InstallationCodeOraclePeopleSoft()
	{
		super("ORPPS");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
