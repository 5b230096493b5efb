/*
 * Its scope is the enabled flag, so it acts once that flag has a value. A true flag leaves any
 * chosen id in place for EntryTierRecoveredInstanceIdValidate to check.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Checks if instance id recovery is enabled and if not - removes the recovered instance id default and parameter. 
 */
public class EntryTierRecoveredInstanceIdEnableValidate extends CollectionEntryNoResponse {
    
    public EntryTierRecoveredInstanceIdEnableValidate(SetupProcess p) throws PssInternalException {
        super(p);
        addScope("recovered-instance-id-enabled");
    }
    
    @Override
    protected boolean isMandatory() throws PssInternalException {
        // Optional, so a missing flag does not make the run fail.
        return false;
    }

    @Override
    protected void execute() throws PssInternalException {
        if (!getParameters().getParameterValueAsBoolean("recovered-instance-id-enabled", true)) {
            removeDefaultsAndParameter("recovered-instance-id");
        }
    }

}
