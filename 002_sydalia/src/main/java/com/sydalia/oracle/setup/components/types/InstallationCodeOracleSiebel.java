/*
 * Installation code "ORSBL" for Oracle Siebel, which is always reported as connected to a database
 * instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOracleSiebel extends InstallationCode
{

	public InstallationCodeOracleSiebel()
	{
		super("ORSBL");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
