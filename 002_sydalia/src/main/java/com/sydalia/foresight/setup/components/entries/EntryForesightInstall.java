/*
 * Setup entry with no response that, when executed, only sets the default of install-foresight to
 * true. It reads no parameters and changes nothing else.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryForesightInstall extends CollectionEntryNoResponse {

	public EntryForesightInstall( SetupProcess process ) throws PssInternalException {
		super( process );
	}

	protected void execute( ) throws PssInternalException {
		getDefaults().setDefaultValue( "install-foresight", true );
	}
	
}
