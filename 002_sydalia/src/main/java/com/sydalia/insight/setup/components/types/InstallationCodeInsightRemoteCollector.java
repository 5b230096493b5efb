/*
 * Gives the remote collector installation the code ISREM and, unlike most codes here, reports that
 * it is not always connected to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeInsightRemoteCollector extends InstallationCode
{
	public InstallationCodeInsightRemoteCollector()
	{
		super("ISREM");
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return false;
    }
}
