/*
 * Checks that the instance identifier parameter is not empty; this entry gives no response of its
 * own, and its execute step only runs this validation on the one parameter it is scoped to.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeIdentifierValidate extends CollectionEntryNoResponse
{
	/**
	 * constructor
	 */
	public EntryJ2eeIdentifierValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("instance-identifier");
	}
	/**
	 * validate the correct value
	 */
	protected void execute() throws PssInternalException
	{
		getParameters().validateNotEmpty("instance-identifier");
	}
}
