/*
 * Setup entry whose execute only delegates to DistributionSource.verifyDistributionSourceOk.
 * setDone ignores simulated runs, so a simulation never records this check as completed.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * checks distribution source
 *
 */
public class EntryDistributionSourceOk extends CollectionEntryNoResponse {

	public EntryDistributionSourceOk(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
	}
	
	@Override
	public void setDone(boolean pIsDone, boolean pIsSimulate) {
		if(pIsSimulate) return;
		super.setDone(pIsDone, pIsSimulate);
	}


	@Override
	protected void execute() throws PssInternalException {
		DistributionSource.verifyDistributionSourceOk();		
	}

}
