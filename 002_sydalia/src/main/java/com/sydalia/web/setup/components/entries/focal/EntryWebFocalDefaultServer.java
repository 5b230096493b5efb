/*
 * Binds the shared focal default-server entry to the web focal type. EntryFocalDefaultServer does
 * all the work.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Focal default server entry of the web focal.
 */
public class EntryWebFocalDefaultServer extends EntryFocalDefaultServer
{
	public EntryWebFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductWeb.TYPE_FOCAL);
	}
}
