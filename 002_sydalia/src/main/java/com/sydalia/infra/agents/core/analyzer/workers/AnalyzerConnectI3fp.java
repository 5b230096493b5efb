/*
 * Asks CommunicationVerifier whether the i3fp is reachable. Only when it is not, adds a message
 * naming the local server and the configured i3fp address.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerConnectI3fp extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		CommunicationVerifier verifier = new CommunicationVerifier();
		boolean isUp = verifier.isI3fpUp();
		if(isUp) {
			return;
		}

		// Both values come from the site configuration, so the message shows what this machine is
		// set to use.
		SiteConfigParms parms = new SiteConfigParms();
		UiMessage message = new UiMessage(11581, "cannot get to i3fp");
		message.setParameter("server", parms.getLocalName());
		message.setParameter("i3fp", parms.getI3FPServerAddress());

		addMessage(message);
	}
}
