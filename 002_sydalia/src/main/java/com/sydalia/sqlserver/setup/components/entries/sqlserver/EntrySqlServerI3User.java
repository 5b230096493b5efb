package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry that holds the i3 user<br>
 * for SQL Server<br>
 *
 */
public class EntrySqlServerI3User extends CollectionEntryDetectOneField
{
	/**
	 * Entry's constructor
	 * 
	 * @param setupProcess The setup process
	 * @throws PssInternalException if the entry cannot be created
	 */
	public EntrySqlServerI3User( SetupProcess setupProcess) throws PssInternalException
	{
		// Holds the i3 user; the detected value may be edited.
		super( setupProcess );
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-i3-user";
	}
	
	@Override
	protected boolean isAllowEditChange() 
	{
		return true;
	}

}
