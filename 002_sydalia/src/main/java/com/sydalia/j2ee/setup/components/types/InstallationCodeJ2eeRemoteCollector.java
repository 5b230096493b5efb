/*
 * Installation code JRCOL, whose installations report that they are not always connected to an
 * instance.
 */
package com.sydalia.j2ee.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeJ2eeRemoteCollector extends InstallationCode
{

	public InstallationCodeJ2eeRemoteCollector()
	{
		super("JRCOL");
	}

	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}
}
