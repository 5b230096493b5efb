/*
 * During an install only, this checks the cluster-name parameter by passing it to
 * ClusterName.isClusterNameOk. It runs at SYNTAX priority and holds no state of its own; any
 * failure surfaces from that call.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.cluster.core.install.ClusterName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryClusterNameValidate extends CollectionEntryNoResponse {

	public EntryClusterNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("setup-mode");
		addScope("cluster-name");
		addScope("is-cluster");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		
		// only validate cluster-name if this is an installation
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			// Outside INSTALL mode no check is made.
			return;
		}
		
		ClusterName arguments = new ClusterName(getSetupProcess());
		String clusterName = getParameters().getParameterValue("cluster-name", true);
		// The call's return value is not kept, so the check is run only for what the call itself
		// does.
		arguments.isClusterNameOk(clusterName, true);
	}
}
