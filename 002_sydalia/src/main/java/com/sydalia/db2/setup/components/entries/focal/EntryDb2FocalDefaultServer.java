/*
 * Binds the shared focal default server entry to the DB2 focal component type.
 */
package com.sydalia.db2.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.db2.setup.components.RegisteredProductDb2;

/**
 * Focal default server entry of the DB2 focal.
 */
public class EntryDb2FocalDefaultServer extends EntryFocalDefaultServer
{
	public EntryDb2FocalDefaultServer(SetupProcess setupProcess) throws PssInternalException
	{
		// Passing TYPE_FOCAL makes the inherited entry work on the DB2 focal rather than on
		// another product's focal.
		super(setupProcess, RegisteredProductDb2.TYPE_FOCAL);
	}
}
