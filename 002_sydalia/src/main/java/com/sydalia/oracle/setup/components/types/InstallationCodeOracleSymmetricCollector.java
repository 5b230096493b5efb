/*
 * Installation code "ORSYC"; it is the only Oracle code here that is not reported as always
 * connected to an instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleSymmetricCollector extends InstallationCode
{

	public InstallationCodeOracleSymmetricCollector()
	{
		super("ORSYC");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}

}
