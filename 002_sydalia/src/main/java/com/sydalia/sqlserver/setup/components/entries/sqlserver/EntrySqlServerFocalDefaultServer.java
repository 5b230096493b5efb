/*
 * Binds the shared focal default-server entry to the SQL Server focal type. All of its behavior
 * comes from EntryFocalDefaultServer.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Focal default server entry of the SQL Server focal.
 */
public class EntrySqlServerFocalDefaultServer extends EntryFocalDefaultServer
{
	public EntrySqlServerFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSqlServer.TYPE_FOCAL);
	}
}
