/*
 * Rewrites "instance-server-machine-name" in place with the value from EnhancedString.lower,
 * whenever that parameter changes. The value is stored both as the parameter and as a forced
 * default.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryTierInstanceServerNameLowerCase extends CollectionEntryNoResponse {

	public EntryTierInstanceServerNameLowerCase(SetupProcess setupProcess) throws PssInternalException {
		super (setupProcess);
		
		addScope("instance-server-machine-name");
	}
	
	@Override
	protected void execute() throws PssInternalException {
		// Forced read: the scope guarantees the parameter was set before this runs.
		String instanceServerName = getParameters().getParameterValue("instance-server-machine-name", true);
		instanceServerName = EnhancedString.lower(instanceServerName);
		
		// Forcing the defaults keeps the default in line with the rewritten value.
		setParameterAndForceDefaults(new Parameter("instance-server-machine-name", instanceServerName));
	}
	
    /**
     * Runs at the priority that bypasses the server.
     */
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.VALUES_BYPASS_SERVER;
    }	
}
