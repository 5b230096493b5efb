/*
 * Installation code "ORSYM" for the Oracle symmetric mapping, which is always reported as
 * connected to a database instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleSymmetricMapping extends InstallationCode
{

	public InstallationCodeOracleSymmetricMapping()
	{
		super("ORSYM");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
