/*
 * Optional setup entry that makes the Foresight server default to the PW server. It reads
 * pw-server-machine-name and stores that value as the default for foresight-server-machine-name.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryForesightServer extends CollectionEntryNoResponse {

	public EntryForesightServer( SetupProcess process ) throws PssInternalException {
		super( process );
		// Scoped on the PW server name because execute reads that parameter.
		addScope( "pw-server-machine-name" );
	}

	@Override
	protected void execute( ) throws PssInternalException {
		String pwServer = getParameters().getParameterValue( "pw-server-machine-name", true );
		getDefaults().setDefaultValue( "foresight-server-machine-name", pwServer );
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}
	
}
