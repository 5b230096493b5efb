/*
 * Detects the "agent-type" field, depending on the setup process scope. When the tier's instance
 * technology is an SDK technology, the value is taken from that technology's SDK type instead of
 * the parent's detection.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.technology.TechnologyCodeSdk;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierAgentType extends CollectionEntryDetectOneField {
	
	public EntryTierAgentType (SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("setup-process");	
	}
	
	protected String getValue() throws PssInternalException {
		SetupProcessTier setupProcessAppTier = (SetupProcessTier) getSetupProcess();
		// Any other technology falls back to the parent's detected value.
		if (setupProcessAppTier.getInstanceTechnology() instanceof TechnologyCodeSdk) {
			TechnologyCodeSdk  codeSdk = (TechnologyCodeSdk) setupProcessAppTier.getInstanceTechnology();
			return codeSdk.getSdkTechnololgyType();
		}
		return super.getValue();
	}
	
	protected String getRequiredField() throws PssInternalException {	
		return "agent-type";
	}

}
