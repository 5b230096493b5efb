/*
 * Asks a server whether its sentry is up: it sends an in-get-sentry-status request carrying a
 * one-element document and reads the reply as text. A reply starting with "1" means up and one
 * starting with "0" means down. Anything else, including an empty reply, raises InfraException
 * with the reply text.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import org.jdom.Document;
import org.jdom.Element;

/**
 * handle sentry status
 *
 */

public class SentryStatus {
	public static boolean isSentryUp(int serverId) throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor("in-get-sentry-status", "/server_id/" + serverId);
		
		ClientData data = new ClientData(new Document(new Element("dummy")));
		data = requestor.sendAndReceive(data);
		
		String result = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();

		if (result.startsWith("1")) {
			return true;
		}
		
		if (result.startsWith("0")) {
			return false;
		}
		
		throw new InfraException(null, "invalid response from sentry status: " + result);
	}
}
