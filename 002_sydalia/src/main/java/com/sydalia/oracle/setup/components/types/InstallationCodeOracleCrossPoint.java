/*
 * Installation code "ORXP" for the Oracle cross point, which is always reported as connected to a
 * database instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleCrossPoint extends InstallationCode
{

	public InstallationCodeOracleCrossPoint()
	{
		super("ORXP");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}

}
