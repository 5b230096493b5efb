/*
 * Adapts the generic instance installer to a local .NET tier. The registry hooks write and remove
 * nothing, and edit simply delegates to the empty add. The application code and vendor are both
 * chosen from the tier's type parameter: a web type maps to the ASP code, and anything else maps
 * to the DNT code. After the base class adds the instance record, dbAdd also registers an IIS
 * recommendation for the setup process.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.dotnet.setup.components.processes.SetupProcessTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.recommend.RecommendIisWebByDotNet;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.shared.util.exception.PssInternalException;

public class InstallerInstanceDotNet extends InstallerInstance
{

    public InstallerInstanceDotNet(SetupProcess setupProcessF) throws PssInternalException
    {
        super(setupProcessF);
    }

    @Override
    protected void registryAdd() throws PssInternalException
    {
        // nothing is written to the registry here

    }

    @Override
    protected void registryRemove() throws PssInternalException
    {
        // nothing is removed from the registry here
        
    }

    @Override
    protected void registryEdit() throws PssInternalException
    {
        // Edit mirrors add, so the two registry hooks stay no-ops together.
        registryAdd();
        
    }

    @Override
    protected String getApplicationCode() throws PssInternalException
    {
        Parameters parameters = getSetupProcess().getParameters();

        String type = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_TYPE, true);
        
        if (DotNetInstanceType.WEB.equals(type))
        {
            return ApplicationCode.ASP.getCode();
        }
        else
        {
            return ApplicationCode.DNT.getCode();
        }
    }

    @Override
    protected String getInstanceVendor() throws PssInternalException
    {
    	// Unlike getApplicationCode, this has three outcomes. WEB gives "ASP" and GENERAL gives
    	// "NET". Any other or null type leaves the vendor null.
    	String vendor = null;
    	
        Parameters parameters = getSetupProcess().getParameters();

        String type = parameters.getParameterValue(SetupProcessTierDotNet.PARAMETER_TYPE, true);
        
        if (DotNetInstanceType.WEB.equals(type))
        {
            vendor="ASP";
        }
        else if (DotNetInstanceType.GENERAL.equals(type))
        {
            vendor="NET";
        }
        
        return vendor;
    }

    
    @Override
    protected DbInstance dbAdd() throws PssInternalException
    {
    	// The base record is created first and returned unchanged. The IIS recommendation is added
    	// only after that, so an exception from it surfaces after the base add has already run.
    	DbInstance dbInstance = super.dbAdd();
    	
        RecommendIisWebByDotNet iisRecommend = new RecommendIisWebByDotNet(getSetupProcess());
        iisRecommend.add();
        
        return dbInstance;
    }

    
    
}
