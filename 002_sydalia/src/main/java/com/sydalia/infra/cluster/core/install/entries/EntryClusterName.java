/*
 * During an install only, this sets the cluster-name parameter, with ClusterName built from the
 * setup process. For a cluster the name is the instance-identifier value; otherwise the name comes
 * from ClusterName. The constructor registers, through addScope, the parameter names this entry is
 * tied to, including the is-cluster and instance-identifier values that getClusterName reads.
 */
package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.cluster.core.install.ClusterName;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryClusterName extends CollectionEntryNoResponse {

	public EntryClusterName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("setup-mode");
		addScope("collector-server-machine-name");
		addScope("is-cluster");
		addScope("instance-identifier");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.HIGHER;
	}

	@Override
	protected void execute() throws PssInternalException {

		// only update cluster-name if this is an installation
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			// Any mode other than INSTALL leaves the cluster-name parameter as it already is.
			return;
		}

		String clusterName = getClusterName();
		// The derived name is written with forced defaults, replacing whatever cluster-name held
		// before.
		setParameterAndForceDefaults("cluster-name", clusterName);
	}
	
	private String getClusterName() throws PssInternalException {
		ClusterName arguments = new ClusterName(getSetupProcess());
		
		// For a cluster, the instance identifier itself becomes the cluster name, so both
		// parameters carry the same text.
		if (arguments.isCluster()) {
			return getParameters().getParameterValue("instance-identifier", true);
		} else {
			return arguments.getClusterName();
		}
	}
}
