/*
 * Answers whether clustering is supported by asking the J2EE vendor produced from the current
 * parameters; the entry also adds the J2EE type parameter to its scope.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.cluster.core.install.entries.EntryIsCluster;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeIsCluster extends EntryIsCluster
{
	/**
	 * constructor
	 */
	public EntryJ2eeIsCluster(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("j2ee-type");
	}
	/**
	 * @return true if cluster is supported by the vendor, else false.
	 */
	protected boolean isClusterSuppported() throws PssInternalException
	{
	    // A fresh factory builds the vendor on each call, so the answer uses the parameters as
	    // they are at call time.
	    J2eeVendor j2eeVendor = new FactoryJ2eeVendor().produce(getParameters());
		return j2eeVendor.isClusterSupport();
	}
}
