/*
 * Installation code "PUPNT", whose installations report that they are not always connected to an
 * instance.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeAlertsPoint extends InstallationCode
{

	public InstallationCodeAlertsPoint()
	{
		super("PUPNT");
	}

	@Override
	public boolean isAlwaysConnectedToInstance()
	{
		return false;
	}


}
