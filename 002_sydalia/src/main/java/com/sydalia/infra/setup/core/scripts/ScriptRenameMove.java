package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * The base of the scripts that only read the system (collections, detections, publishing), which
 * run in every setup, a server rename or focal move included.
 */
public class ScriptRenameMove extends Script {

	/**
	 * Runs on a server that is already known.
	 */
	public ScriptRenameMove(SetupProcess setupProcess, String serviceId, ScriptInput input, DbServer server) throws PssInternalException {
		super(setupProcess, serviceId, input, server);
	}

	/**
	 * @param alias the target server
	 * @param runOnBa run on the collector the alias routes to rather than on the target
	 */
	public ScriptRenameMove(SetupProcess setupProcess, String serviceId, ScriptInput input, String alias, boolean runOnBa) throws PssInternalException {
		// Runs by alias, on the target itself or on the collector the alias routes to.
		super(setupProcess, serviceId, input, alias, runOnBa);
	}
}
