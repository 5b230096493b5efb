/*
 * Builds the focal default server setup entry for the SAP focal by handing the setup process and
 * the SAP focal type to the generic focal default server entry.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sap.setup.components.RegisteredProductSap;

/**
 * Focal default server entry of the SAP focal.
 */
public class EntrySapFocalDefaultServer extends EntryFocalDefaultServer
{
	public EntrySapFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		// The SAP focal type is all this subclass adds, so any PssInternalException can come only
		// from the superclass constructor.
		super(setupProcess, RegisteredProductSap.TYPE_FOCAL);
	}
}
