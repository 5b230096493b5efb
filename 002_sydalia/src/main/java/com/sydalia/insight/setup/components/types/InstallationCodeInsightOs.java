/*
 * Gives the Insight OS installation the code ISOS and marks it always connected to an instance. It
 * reports the OS technology constant of RegisteredProductInsight as its technology.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallationCodeInsightOs extends InstallationCode
{
	public InstallationCodeInsightOs()
	{
		super("ISOS");
	}
	
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException 
	{
		return RegisteredProductInsight.TECHNOLOGY_OS;
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
