/*
 * Specialises the cluster-instance name entry for J2EE by deciding, per vendor, whether cluster
 * instances get unique identifiers. The entry also adds the J2EE type parameter to its scope.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.cluster.core.install.entries.EntryInstanceNameForClusterInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeInstanceName extends EntryInstanceNameForClusterInstance
{
	/**
	 * constructor
	 */
	public EntryJ2eeInstanceName(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("j2ee-type");
	}
	/**
	 * @return true if the vendor uses unique identifiers for cluster instances
	 */
	protected boolean isClusterUniqueIdentifiers() throws PssInternalException
	{
	    // A new factory and vendor object is produced from the current parameters on each call;
	    // nothing is cached between calls.
	    J2eeVendor j2eeVendor = new FactoryJ2eeVendor().produce(getParameters());
		return j2eeVendor.isClusterUniqueIdentifiers();
	}
}
