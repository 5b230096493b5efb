package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;

/**
 * Informpoint sampler nodes implementation.  OS object
 */
public class JKMNodePUOS extends JKMNode {

	private static LogServices rLogger =
		LogWizard.getLogger(
	    "com.sydalia.alerts.informpoint.sampler",
		"PU",
		"PUPNT",
		true);

	/**
	 * C'tor
	 *
	 * @param node_Id
	 * @param node_Instance
	 * @param node_InstanceId
	 * @param node_Server
	 * @param nodeTechnologyName Name of the technology (nDS/Siebel/J2EE/WIN etc).
	 * @param pointInstallationId Point Installation Id.
	 * @param node_Port
	 * @param node_ProductPort
	 * @param pulse_PointServer
	 */
	public JKMNodePUOS(
		String node_Id,
		String node_Instance,
		String node_InstanceId,
		String node_Server,
		String nodeTechnologyName,
		String pointInstallationId,
		String node_Port,
		int node_ProductPort,
		String pulse_PointServer) {
		// Product is always "PU" and installation type "PUOSP"; the remaining values come from the
		// caller.
		super(
			node_Id,
			node_Instance,
			node_InstanceId,
			node_Server,
			"PU",
			"PUOSP",
			nodeTechnologyName,
			"0",
			pointInstallationId,
			node_Port,
			node_ProductPort,
			pulse_PointServer);
	}

	/**
	 * Return whether the node is licensed or not
	 * In the os object case the check is returning always true
	 *
	 * @return <code>true</code> - the node is licensed.
	 * <code>false</code> otherwise.
	 * @see NodeLicense#isNodeLicensed
	 */
	public boolean isNodeLicensed() {
		// Always licensed for this node kind; nothing is looked up and the log only records the
		// result.
		boolean rc = true;
		if (rLogger.finerActive()){
			rLogger.finer(
				"3520106: License for product-("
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
