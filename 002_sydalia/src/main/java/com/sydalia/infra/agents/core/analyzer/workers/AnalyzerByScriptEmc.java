/*
 * Runs the "st-action-items-emc" setup script against the agent's server using a throwaway
 * process, then turns every action item the script recorded on that process into a message.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeDummy;
import com.sydalia.infra.setup.core.process.SetupProcessDummy;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.util.exception.PssInternalException;

public class AnalyzerByScriptEmc extends AbstractLocalIvpAnalyzer {

	@Override
	protected void analyzeOnMain() throws PssInternalException {
		SetupProcessDummy process = new SetupProcessDummy(null);// do not need setup process here
		runScript(process);
		// Items are read only after runScript returns, from the same process object the script was
		// given, and each item becomes a separate message.
		for(ActionItem item: process.getActionItems().getItems()) {
			addMessage(item.getResource());
		}
	}

	private void runScript(SetupProcessDummy process) throws PssInternalException {
		String serviceId = "st-action-items-emc";

		DbServer dbServer = getAgent().getServer();
		// A dummy installation type holding only the agent's product and installation codes is
		// paired with the agent's server. The script is given that installation before invoke.
		ComponentInstallationType type = new ComponentInstallationTypeDummy(getAgent().getProductCode(), getAgent().getInstallationCode());
		ComponentInstallation installation = new ComponentInstallation(type, dbServer);

		ScriptInput input = new ScriptInput();
		ScriptInstallation script = new ScriptInstallation(process, serviceId, input, dbServer);
		script.setComponentInstallation(installation);
		script.invoke();
	}
}
