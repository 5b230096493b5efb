/*
 * Offers a selectable table of SQL Server authentication methods bound to the
 * sqlserver-authentication field. The table gets one row per type returned by the authentication
 * factory, and each row pairs the type's code with its text in the user's UI language. The default
 * is set to the code of the NT type, and editing the chosen value is allowed.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.sqlserver.setup.components.types.authentication.FactorySqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthentication;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;

/**
 * Entry that handles detection of sql server authentication method.
 */
public class EntrySqlServerAuthentication extends CollectionEntryDetectTable
{

	public EntrySqlServerAuthentication(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-authentication";		
	}

	@Override
	protected void buildTable() throws PssInternalException
	{
		// Column names are given in the same order as the code and resource text passed to each
		// row below.
		setNames( "sqlserver-authentication", "sqlserver-authentication-display" );
		
        UiLanguage uiLanguage = new UiLanguage(getParameters( ));
		FactorySqlServerAuthentication factorySqlServerAuthentication = new FactorySqlServerAuthentication( );
		
		for (SqlServerAuthentication sqlServerAuthentication : factorySqlServerAuthentication.getAllTypes( ))
		{
			addRow(sqlServerAuthentication.getCode(), sqlServerAuthentication.getResourceText(uiLanguage));
		}
	}
	
    /**
     * Uses getRequiredField, so the default lands on the same field the table is built for.
     */
    @Override
    protected void handleDefaults( ) throws PssInternalException
    {
    	// default value will be nt
        getDefaults().setDefaultValue(getRequiredField(), new SqlServerAuthenticationNt( ).getCode( ));
    }
    
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
}
