/*
 * Gives the Insight Tuxedo installation the code ISTUX and marks it always connected to an
 * instance. It reports the Tuxedo technology constant of RegisteredProductInsight as its
 * technology.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallationCodeInsightTuxedo extends InstallationCode
{
	public InstallationCodeInsightTuxedo()
	{
		super("ISTUX");
	}

	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException 
	{
		return RegisteredProductInsight.TECHNOLOGY_TUXEDO;
	}

    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
