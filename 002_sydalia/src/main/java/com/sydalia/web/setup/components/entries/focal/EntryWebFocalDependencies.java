package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Focal dependency entry of the web focal: the focal stays while web instances depend on it.
 */
public class EntryWebFocalDependencies extends EntryFocalDependencies
{
	public EntryWebFocalDependencies(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductWeb.TYPE_FOCAL);
	}

	protected TechnologyCode getInstancesTehcnology()
	{
		return RegisteredProductWeb.TECHNOLOGY_WEB;
	}
}
