package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

/**
 * A script run outside any setup (an agent's request sent by the infrastructure itself): it runs
 * within an internal dummy process that reports to the given gui api, which may be null.
 */
public class StandaloneScript extends Script {

	/**
	 * @param alias the target server
	 * @param runOnBa run on the collector the alias routes to rather than on the target
	 */
	public StandaloneScript(GuiApi guiApi, String serviceId, ScriptInput stdin, String alias, boolean runOnBa) throws PssInternalException {
		// A new dummy process stands in for the setup process that Script requires, so each
		// standalone script has its own.
		super(new SetupProcessDummy(guiApi), serviceId, stdin, alias, runOnBa);
	}
}
