package com.sydalia.oracle.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;

/**
 * Focal dependency entry of the Oracle focal: the focal stays while Oracle instances depend on it.
 */
public class EntryOracleFocalDependencies extends EntryFocalDependencies
{
	public EntryOracleFocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductOracle.TYPE_FOCAL);
	}

	/**
	 * The Oracle technology decides which instances count as depending on the focal. Instances of
	 * other technologies do not keep it in place.
	 */
	protected TechnologyCode getInstancesTehcnology()
	{
		return RegisteredProductOracle.TECHNOLOGY_ORACLE;
	}
}
