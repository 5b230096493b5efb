/*
 * Checks through CommunicationVerifier that the listener of the agent's server answers, addressing
 * it by server id, and adds a message naming the server when it does not.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerConnectListenerFromI3fp extends AbstractLocalIvpAnalyzer {

	@Override
	protected void analyzeOnMain() throws PssInternalException {
		AgentWithStatus agent = getAgent();

		// For a server id of 42 the alias is /server_id/42.
		String alias = "/server_id/" + agent.getServer().getId();
		CommunicationVerifier verifier = new CommunicationVerifier();
		boolean isUP = verifier.isAgentUp(alias);
		if(isUP) {
			return;
		}

		UiMessage message = new UiMessage(11587, "listener down");
		message.setParameter("server", agent.getServer().getName());
		addMessage(message);
	}
}
