/*
 * Tells the inherited cluster validation whether clustering is supported, by asking the J2EE
 * vendor built from the current parameters; the J2EE type parameter is added to this entry's
 * scope.
 */
package com.sydalia.j2ee.setup.components.entries.je;

import com.sydalia.infra.cluster.core.install.entries.EntryIsClusterValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.j2ee.setup.components.types.vendors.FactoryJ2eeVendor;
import com.sydalia.j2ee.setup.components.types.vendors.J2eeVendor;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryJ2eeIsClusterValidate extends EntryIsClusterValidate
{
	public EntryJ2eeIsClusterValidate(SetupProcess parent) throws PssInternalException
	{
		super(parent);
		addScope("j2ee-type");
	}
	/**
	 * @return true if cluster is supported, else false.
	 */
	protected boolean isClusterSupport() throws PssInternalException
	{
	    // The vendor is produced anew on every call, with no cached state.
	    J2eeVendor j2eeVendor = new FactoryJ2eeVendor().produce(getParameters());
		return j2eeVendor.isClusterSupport();
	}
}
