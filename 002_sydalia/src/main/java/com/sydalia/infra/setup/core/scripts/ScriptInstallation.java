package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A script that installs or uninstalls on its server, that is, one that changes the system.
 */
public class ScriptInstallation extends Script {

	public ScriptInstallation(SetupProcess setupProcess, String serviceId, ScriptInput input, DbServer server) throws PssInternalException {
		// Adds nothing to Script. The type alone marks the script as one that changes the system.
		super(setupProcess, serviceId, input, server);
	}
}
