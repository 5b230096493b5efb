/*
 * Detects and offers the PeopleSoft add-on for a SQL Server instance, tied to the
 * install-psoft-extension parameter. It is enabled only when the base class enables it and the
 * selected instance permits a PeopleSoft interpoint. Its checked state is decided by the shared
 * Oracle PeopleSoft helper from the enabled flag, the base checked state and the parameters.
 * Scopes on detected-proxy-id and instance-name tie it to those values.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.entries.apptier.oracle.EntryOraclePeoplesoft;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * An entry that selects PeopleSoft addin
 *
 */
public class EntrySqlServerPsoft extends CollectionEntryDetectAddon
{

    public EntrySqlServerPsoft(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    	addScope("detected-proxy-id");
    	addScope("instance-name");
    }

    @Override
    protected ComponentInstallationType getAddonType()
    {
        return RegisteredProductSqlServer.TYPE_PEOPLESOFT;
    }

    @Override
    protected String getAddonParameter()
    {
        return "install-psoft-extension";
    }


    @Override
    protected boolean isAllowEditChange() throws PssInternalException {

    	return true;
    }
    
    
    @Override
	protected boolean isEnabled() throws PssInternalException
	{
		// disabled if the base class disables it
        if ( !super.isEnabled( ) )
            return false;
		
    	// or if the instance does not allow PeopleSoft interpoint
    	if (!isAllowedInterpoint())
    		return false;
    	
		return true;
	}
    
    private boolean isAllowedInterpoint() throws PssInternalException 
	{

		String instance = getParameters().getParameterValue( "instance-name", true );
        DbProxy dbProxy = getSetupProcess().getProxy();
        // Looks up the selected instance on this proxy by the SQL Server technology and its name.
        // When no instance is found, the add-on is treated as allowed rather than blocked.
        DbInstance dbInstance =  DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, instance, false, false);
        if (dbInstance == null)
        	return true;
        
        return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
    }
    
    @Override
    protected boolean isChecked( ) throws PssInternalException
    {
        // isEnabled is called again here, so each check repeats the base test and the interpoint
        // test, including the repository lookup.
        return EntryOraclePeoplesoft.isChecked( isEnabled( ), super.isChecked( ), getParameters());
    }

}
