package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Focal dependency entry of the SQL Server focal: the focal stays while SQL Server instances depend on it.
 */
public class EntrySqlServerFocalDependencies extends EntryFocalDependencies
{
	public EntrySqlServerFocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSqlServer.TYPE_FOCAL);
	}

	protected TechnologyCode getInstancesTehcnology()
	{
		return RegisteredProductSqlServer.TECHNOLOGY_SQL;
	}
}
