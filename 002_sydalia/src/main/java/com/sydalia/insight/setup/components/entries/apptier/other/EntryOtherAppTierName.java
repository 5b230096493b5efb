/*
 * Tier-name entry that is always disabled, so the user never edits it. It only supplies
 * "apptier-name" as a default, taken from the tier setup process's instance name.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.components.entries.tier.EntryTierName;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherAppTierName extends EntryTierName {

	public EntryOtherAppTierName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The cast requires the setup process to be a SetupProcessTier. Any other process type
		// makes this throw a ClassCastException.
		SetupProcessTier process = (SetupProcessTier)getSetupProcess();
		String appTierName = process.getInstanceName();
		getDefaults().setDefaultValue("apptier-name", appTierName, true);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		return false;
	}

	
}
