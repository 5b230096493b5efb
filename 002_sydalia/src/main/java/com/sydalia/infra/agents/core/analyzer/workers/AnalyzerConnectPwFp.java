/*
 * Checks that the PW focal installation answers at a fixed alias, only for focal agents or when
 * the "force" setting is true, and adds a message when it does not.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerConnectPwFp extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		if( ! isRequired()) {
			return;
		}

		String alias = "/product_n_code/PW/FP";

		// the check runs with the main thread indication cleared, then restored
		boolean isMain = MainThread.isMainThread();
		try {
			MainThread.setMainThread(false);
			CommunicationVerifier verifier = new CommunicationVerifier();
			boolean isUp = verifier.isAgentUp(alias);
			if(isUp) {
				return;
			}
		} finally {
			// Restoring the flag in finally also covers the early return when the check succeeds.
			MainThread.setMainThread(isMain);
		}

		UiMessage message = new UiMessage(11119, "pw fp down");
		addMessage(message);
	}

	/**
	 * Focal installations are always checked; others only when "force" is set, which defaults to
	 * false.
	 */
	private boolean isRequired() throws PssInternalException {
		AgentVirtual agent = getAgent();
		if(agent.getInstallationCode().equals(InstallationCode.FOCAL)) {
			return true;
		}

		if(getSettings().getSettingBooleanWithDefault("force", false)) {
			return true;

		}

		return false;
	}
}
