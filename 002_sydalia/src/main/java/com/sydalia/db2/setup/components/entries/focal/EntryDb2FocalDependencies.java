package com.sydalia.db2.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.db2.setup.components.RegisteredProductDb2;

/**
 * Focal dependency entry of the DB2 focal: the focal stays while DB2 instances depend on it.
 */
public class EntryDb2FocalDependencies extends EntryFocalDependencies
{
	public EntryDb2FocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductDb2.TYPE_FOCAL);
	}

	protected TechnologyCode getInstancesTehcnology()
	{
		return RegisteredProductDb2.TECHNOLOGY_DB2;
	}
}
