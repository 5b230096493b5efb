package com.sydalia.infra.cluster.core.install.entries;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * Derives "instance-name" at install time for the first instance of a new cluster or for a
 * standalone instance.
 */
public abstract class EntryInstanceNameForClusterInstance extends CollectionEntryNoResponse {

	// the template suffix used for clusters with unique identifiers
	public static final String TEMPLATE_INSTANCE_SUFFIX = "_TEMPLATE";
	
	// the first instance suffix for other clusters
	private static final String FIRST_SEQUENCE_INSTANCE_SUFFIX = "001";

	//================
	// child classes methods
	//================
	
	// indicated whether the instances in a cluster with unique identifiers.
	// This method is used in order to slightly modify the algorithm for producing the instance names of the instances in a cluster:
	// For cluster with unique IDs, the first instance will get the name: <Instance Id>_TEMPLATE
	// For other clusters, the first instance will get the name: <Instance Id>_Server Name_001
	
	protected abstract boolean isClusterUniqueIdentifiers() throws PssInternalException;
	
	//=========
	//regular methods
	//=========
	
	public EntryInstanceNameForClusterInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("collector-server-machine-name");
		addScope("is-cluster");
		addScope("instance-identifier");
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		
		// only update cluster-instance-name if this is an installation
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) {
			return;
		}

		// another instance of an existing cluster - the name is not set here
		boolean ability = getParameters().getParameterValueAsBooleanWithDefault("cluster-another-instance", false);
		if (ability) {
			return;
		}
		
		String name = getInstanceName();
		setParameterAndForceDefaults("instance-name", name);
	}
	
	private String getInstanceName() throws PssInternalException {

		// The true argument marks the parameter as required, so both values must exist before any
		// branch is taken.
		boolean isCluster = getParameters().getParameterValueAsBoolean("is-cluster", true);
		String identifier = getParameters().getParameterValue("instance-identifier", true);
		
		// if this is not a cluster instance return the identifier
		if (isCluster == false) {
			return identifier;
		}
		
		// if this is a cluster instance, build name according to cluster type
		
		// if this is a cluster whose instances' identifiers should be equal - the first instance's name should contain te template suffix
		if(isClusterUniqueIdentifiers()) {
			// Example: identifier "PROD" gives "PROD_TEMPLATE".
			return identifier + TEMPLATE_INSTANCE_SUFFIX;
		}

		// in case this is a cluster whose instances' identifiers can be different - the first instance will contain the Server Name and the sequence ID
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		// Example: identifier "PROD" on server "srv1" gives "PROD_srv1_001"; the first instance
		// always gets sequence 001.
		return identifier + "_" + serverName + "_" + FIRST_SEQUENCE_INSTANCE_SUFFIX;
		
	}
	
	/**
	 * Reverse mapping used to fill "instance-identifier" from an already known name: the cluster
	 * name under a cluster, the instance name otherwise.
	 */
	public static void loadIdentifier(Parameters parameters) throws PssInternalException {

		// the instance identifier is 
		// under cluster - the cluster name
		// under non-cluster - the instance name
		
		String identifier;
		boolean isCluster = parameters.getParameterValueAsBoolean("is-cluster", true);
	
		if (isCluster) {
			identifier = parameters.getParameterValue("cluster-name", true);
		} else {
			identifier = parameters.getParameterValue("instance-name", true);
		}
		
		parameters.setParameter("instance-identifier", identifier);
	}
	
}
