package com.sydalia.pulse.pulsepoint.requestsHandler;

import com.sydalia.shared.util.communication.ServerClassDataInterface;
import com.sydalia.shared.util.communication.ServerClassInterface;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 * This class handles stop request for informpoint.
 * It stops the point object.
 */

public class StopPoint implements ServerClassInterface {

	/**
	 * Same logger category as the other request handlers in this package.
	 */
	private static LogServices rLogger =
		LogWizard.getLogger(
			"com.sydalia.alerts.informpoint.requestsHandler",
			"PU",
			"PUPNT",
			true);
	// Hold an instance to a requester object
	private static Requester requester = null;

	/**
	 * Stop request from the Agent Manager; passes true to handleStopPoint, while stopPoint passes
	 * false.
	 */
	public void serverClassFunction(ServerClassDataInterface data)
		throws Exception {
		if (rLogger.finerActive()) {
			rLogger.finer(
				"3502012: Agent Manager has send stop request to the InformPoint");
		}
		if (null != requester) {
			// call to stop the Informpoint
			requester.handleStopPoint(true);
		} else {
			rLogger.log(3, "3502013");
			System.out.println("Alerts/Inform InformPoint was shut down...");
		}
	}
	/**
	 * Stop Informpoint
	 */
	static void stopPoint() {
		if (rLogger.finerActive()) {
			rLogger.finer(
				"3502014: Request to stop the InformPoint was called from Services");
		}
		if (null != requester) {
			// call to stop the Informpoint
			requester.handleStopPoint(false);
		} else {
			rLogger.log(3, "3502015");
			System.out.println("Alerts/Inform InformPoint was shut down...");
		}
	}
	/**
	 * C'tor
	 */
	public StopPoint() {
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
