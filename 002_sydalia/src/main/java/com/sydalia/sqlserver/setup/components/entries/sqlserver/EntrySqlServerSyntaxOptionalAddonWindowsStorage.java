/*
 * A syntax-priority, no-response entry that only checks that install-windows-storage is a valid
 * boolean. EntrySqlServerStorageTypeConvert later reads the same flag.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySqlServerSyntaxOptionalAddonWindowsStorage extends CollectionEntryNoResponse
{
	public EntrySqlServerSyntaxOptionalAddonWindowsStorage(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("install-windows-storage");
	}
	
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

	protected void execute() throws PssInternalException
	{
		getParameters().validateBoolean("install-windows-storage", true);
	}
}
