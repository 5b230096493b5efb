/*
 * Sets the default of the network-ports complex parameter to port=0 when the install-network
 * parameter is true; otherwise the defaults are left unchanged. The entry has no response of its
 * own, and install-network is its only scope.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySetDynamicPort extends CollectionEntryNoResponse {

	/**
	 * Constructor.
	 * @param setupProcess Setup process.
	 * @throws PssInternalException Thrown when an exception occurs.
	 */
	public EntrySetDynamicPort(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("install-network");
	}
	
	/** {@inheritDoc} */
	@Override
	protected void execute() throws PssInternalException {
	
		// set default value of network port
		boolean installNetwork = getParameters().getParameterValueAsBoolean("install-network", true);
		if (installNetwork) {
			// The complex value is written as one name=value string, here the port name paired
			// with 0.
			ComplexParameter complexValue = new ComplexParameter("network-ports", "port=0");
			getDefaults().setDefaultValue(complexValue);
		}
	}
}
