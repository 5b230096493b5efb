/*
 * Maps the boolean install-windows-storage parameter onto install-storage-type. It runs at SYNTAX
 * priority, the same priority as the storage type validation.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerStorageTypeConvert extends CollectionEntryNoResponse
{
	public EntrySqlServerStorageTypeConvert(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
	protected void execute() throws PssInternalException
	{
		// Convert install-windows-storage to install-storage-type
		if (getParameters().getParameterValueAsBooleanWithDefault("install-windows-storage", false))
			setParameterAndForceDefaults("install-storage-type", RegisteredProductSqlServer.INSTALLATION_WINDOWS.getCode());
	}

	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}
}
