/*
 * Setup entry that only sets the default of "install-insight" to true, so the flag starts as true
 * unless something else changes it.
 */
package com.sydalia.insight.setup.components.entries.framework;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryInsightFocalInstall extends CollectionEntryNoResponse{

	public EntryInsightFocalInstall(SetupProcess process) throws PssInternalException{
		super(process);
	}
	
	@Override
	protected void execute() throws PssInternalException{
		getDefaults().setDefaultValue("install-insight", true);
	}
	
}
