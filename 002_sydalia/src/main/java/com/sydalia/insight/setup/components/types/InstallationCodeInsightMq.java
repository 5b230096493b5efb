/*
 * Gives the Insight MQ installation the code ISMQ and reports the MQ technology constant of
 * RegisteredProductInsight as its technology. It also marks the installation as always connected
 * to an instance.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallationCodeInsightMq extends InstallationCode
{
	public InstallationCodeInsightMq()
	{
		super("ISMQ");
	}
	
	@Override
	public TechnologyCode getTechnologyCode() throws PssInternalException 
	{
		return RegisteredProductInsight.TECHNOLOGY_MQ;
	}

	@Override
	public boolean isAlwaysConnectedToInstance() 
	{
		return true;
	}
}
