/*
 * Installation code JECOL, whose installations report that they are always connected to an
 * instance.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeJ2eeCollector extends InstallationCode
{

	public InstallationCodeJ2eeCollector()
	{
		super("JECOL");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return true;
	}
}
