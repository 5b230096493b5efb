/*
 * Gives the Insight OA installation the code ISOA and marks it always connected to an instance.
 * Its technology is the OA constant of the Oracle product rather than one from
 * RegisteredProductInsight.
 */
package com.sydalia.insight.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallationCodeInsightOa extends InstallationCode
{
    public InstallationCodeInsightOa()
    {
        super("ISOA");
    }
    
    @Override
    public TechnologyCode getTechnologyCode() throws PssInternalException
    {
        return RegisteredProductOracle.TECHNOLOGY_OA;
    }
    
    @Override
    public boolean isAlwaysConnectedToInstance()
    {
        return true;
    }
}
