/*
 * Installation code "ORSAP" for the Oracle SAP component, always reported as connected to a
 * database instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleSap extends InstallationCode
{

	public InstallationCodeOracleSap()
	{
		super("ORSAP");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
