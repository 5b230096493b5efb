package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Entry that holds the encrypted i3 password<br>
 * for SQL Server<br>
 *
 */
public class EntrySqlServerEncryptedPassword extends CollectionEntryDetectOneField
{
	/**
	 * Entry's constructor
	 * 
	 * @param setupProcess The setup process
	 * @throws PssInternalException if the entry cannot be created
	 */
	public EntrySqlServerEncryptedPassword( SetupProcess setupProcess) throws PssInternalException
	{
		// Holds the encrypted i3 password; the user may edit the detected value.
		super( setupProcess );
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sqlserver-i3-encrypted-password";
	}
	
	@Override
	protected boolean isAllowEditChange() 
	{
		return true;
	}

}
