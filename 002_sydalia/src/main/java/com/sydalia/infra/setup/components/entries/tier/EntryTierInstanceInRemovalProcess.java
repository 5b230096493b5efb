/*
 * In edit mode, checks through EntityInstance.verifyInstanceExists that the tier's database
 * instance still exists, once the proxy, instance name and instance server name are known. A
 * simulated run never marks this entry done.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierInstanceInRemovalProcess extends CollectionEntryNoResponse {

	public EntryTierInstanceInRemovalProcess(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		SetupProcessTier setupProcessTier = (SetupProcessTier) setupProcess;
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope(setupProcessTier.getInstanceServerNameParameterName());
	}
	
	/**
	 * Only edit mode runs this check.
	 */
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		if (mode instanceof SetupModeEdit) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void setDone(boolean done, boolean simulate) {
		// A simulated completion is ignored, so the done state changes only on a real run.
		if (simulate)
			return;
		
		super.setDone(done, simulate);
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessTier setupProcessTier = (SetupProcessTier) getSetupProcess();
		
		// Uses the process's loaded database instance id, so that instance must already be set
		// when this runs.
		EntityInstance.verifyInstanceExists(setupProcessTier.getDbInstance().getId(), true, false);
	}	
	
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.DEPENDENCIES;
    }
}
