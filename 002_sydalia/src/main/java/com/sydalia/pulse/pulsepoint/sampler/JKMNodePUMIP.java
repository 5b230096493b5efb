package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 * Informpoint sampler nodes implementation.  MIP object
 */
public class JKMNodePUMIP extends JKMNode {

	private static LogServices rLogger =
		LogWizard.getLogger(
						"com.sydalia.alerts.informpoint.sampler",
			"PU",
			"PUPNT",
			true);

	/**
	 * C'tor
	 *
	 * @param node_Server
	 * @param pointInstallationId Point Installation Id.
	 * @param node_ProductPort
	 * @param pulse_PointServer
	 */
	public JKMNodePUMIP(
		String node_Server,
		String pointInstallationId,
		int node_ProductPort,
		String pulse_PointServer) {
		// Fixed node id, instance name and instance id; only the server, installation id, port and
		// point server vary per object.
		super(
			"100000000",
			"i3 Status",
			"88",
			node_Server,
			"IN",
			"PUMIP",
			"AM",
			"0",
			pointInstallationId,
			"0",
			node_ProductPort,
			pulse_PointServer);
	}

	/**
	 * Return whether the node is licensed or not
	 * In the pu mip case the check is returning always true
	 *
	 * @return <code>true</code> - the node is licensed.
	 * <code>false</code> otherwise.
	 * @see NodeLicense#isNodeLicensed
	 */
	public boolean isNodeLicensed() {
		// Always licensed for this node kind; the log line only records the decision.
		boolean rc = true;
		if (rLogger.finerActive()){
			rLogger.finer(
				"3520105: License for product-("
					+ nodeProduct
					+ ") with installation type-("
					+ nodeType
					+ ") on server-("
					+ nodeServer
					+ ") and node id-("
					+ nodeId
					+ ") is: "
					+ rc);
		}
		return rc;
	}
}
