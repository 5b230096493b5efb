/*
 * Binds the shared focal default server entry to the Oracle focal component type; everything else
 * comes from the superclass.
 */
package com.sydalia.oracle.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;

/**
 * Focal default server entry of the Oracle focal.
 */
public class EntryOracleFocalDefaultServer extends EntryFocalDefaultServer
{
	public EntryOracleFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductOracle.TYPE_FOCAL);
	}
}
