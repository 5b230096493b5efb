package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

/**
 * Focal dependency entry of the Sybase focal: the focal stays while Sybase instances depend on it.
 */
public class EntrySybaseFocalDependencies extends EntryFocalDependencies
{
	public EntrySybaseFocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductSybase.TYPE_FOCAL);
	}

	protected TechnologyCode getInstancesTehcnology()
	{
		return RegisteredProductSybase.TECHNOLOGY_SYBASE;
	}
}
