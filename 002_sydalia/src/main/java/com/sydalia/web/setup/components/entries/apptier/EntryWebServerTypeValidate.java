/*
 * Checks, without asking the user anything, that the chosen "web-type" value is one of the names
 * the EntryWebServerType entry offers.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryWebServerTypeValidate extends CollectionEntryNoResponse
{

	/*******************************************************************************/

	public EntryWebServerTypeValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("web-type");
		addScope("is-cluster");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		CollectionEntries entries = getEntries();
		// The check reuses that entry's getList, so the allowed names go through the same cluster
		// and application-type filter. The cast expects an EntryWebServerType to be registered
		// among the entries.
		EntryWebServerType entry = (EntryWebServerType)entries.getFirstEntryByClass(EntryWebServerType.class);
		getParameters().validateCollection("web-type", true, entry.getList(), true);
	}
}
