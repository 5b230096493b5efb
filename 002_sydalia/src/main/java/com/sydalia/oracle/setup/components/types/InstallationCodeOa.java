/*
 * Installation code "OROA", whose component is always reported as connected to a database
 * instance.
 */
package com.sydalia.oracle.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeOa extends InstallationCode
{

	public InstallationCodeOa()
	{
		super("OROA");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
