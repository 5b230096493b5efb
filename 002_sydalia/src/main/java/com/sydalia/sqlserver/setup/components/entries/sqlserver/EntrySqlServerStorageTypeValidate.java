/*
 * A syntax-priority check that install-storage-type holds one of exactly two allowed values: an
 * empty string or the Windows installation code.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

import java.util.LinkedList;

public class EntrySqlServerStorageTypeValidate extends CollectionEntryNoResponse
{
	public EntrySqlServerStorageTypeValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("install-storage-type");
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

	protected void execute() throws PssInternalException
	{
		LinkedList<String> values = new LinkedList<String>();
		// The empty string must be allowed because EntrySqlServerStorageType defaults the field to
		// it. Any value other than these two is rejected by validateCollection.
		values.add("");
		values.add(RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode());
		getParameters().validateCollection("install-storage-type", true, values, true);
	}
}
