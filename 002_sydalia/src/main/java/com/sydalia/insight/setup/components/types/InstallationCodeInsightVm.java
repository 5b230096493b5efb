/*
 * Gives the Insight VM installation the code ISVM and reports that it is not always connected to
 * an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeInsightVm extends InstallationCode
{
	public InstallationCodeInsightVm()
	{
		super("ISVM");
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return false;
    }
}
