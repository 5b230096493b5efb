/*
 * Gives the Insight network installation the code ISTCP and marks it always connected to an
 * instance; it does not override the technology code.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

public class InstallationCodeInsightNetwork extends InstallationCode
{
	public InstallationCodeInsightNetwork()
	{
		super("ISTCP");
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
