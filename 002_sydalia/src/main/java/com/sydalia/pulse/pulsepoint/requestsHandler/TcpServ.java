package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 * <b>Overview</b>
 * <br>This class handles Agent Manager requests messages
 *
 */

public class TcpServ implements ServerClassInterface {

	private static LogServices rLogger =
		LogWizard.getLogger(
			"com.sydalia.alerts.informpoint.requestsHandler",
			"PU",
			"PUPNT",
			true);
	// Hold an instance to a requester object
	private static Requester requester = null;

	/**
	 * Handling Agent Managers Requests
	 */
	public void serverClassFunction(ServerClassDataInterface data)
		throws Exception {
		// will hold response xml
		String xmlOut = null;
		// Any failure, including a Requester never set, is turned into a fixed general-error XML
		// so the caller always gets a reply.
		try {
			// Call requester to handle command message:
			xmlOut = requester.getResponse(Util.readDataStream(data));
		} catch (Exception e) {
			rLogger.log(2, "3502016", e);
			xmlOut =
				"<root><error id=\"21012\" code=\"21012\" description=\"general error\">"
					+ "Error handling incoming request"
					+ "</error></root>";
		}
		// Runs outside the try, so a failed write propagates to the caller.
		data.getOutputStream().write(xmlOut.getBytes("UTF-8"));
	}
	/**
	 * C'tor
	 */
	public TcpServ() {
	}
	/**
	 * Set Requester object
	 *
	 * @param req
	 */
	public static void setRequester(Requester req) {
		requester = req;
	}
}
