/*
 * Base for focal collection entries that may force the advanced flow. The advanced flow is needed
 * only when the "focal-server-machine-name" parameter is absent and the subclass finds no default
 * focal server. getForceAdvancedText never returns text; it always throws error 17531 carrying the
 * process nice name.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryForceAdvanced;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public abstract class CollectionEntryForceAdvancedForFocal extends CollectionEntryForceAdvanced {

	protected abstract String getFocalDefaultServerName() throws PssInternalException;

	public CollectionEntryForceAdvancedForFocal(SetupProcess setupProcess)throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	protected String getForceAdvancedText() throws PssInternalException {

		// The cast requires a SetupProcessIndepthFocal; any other process type throws
		// ClassCastException here.
		SetupProcessIndepthFocal process = (SetupProcessIndepthFocal)getSetupProcess();

		String processName = process.getNiceName();
		InfraException e = new InfraException(null,"set focal server");
		e.setErrorNumber(17531);

		e.setParameter("process-name", processName);
		throw e;		
	}

	protected boolean isForceAdvancedRequired() throws PssInternalException {

		// an explicitly given focal server never requires the advanced flow
		if(getParameters().getParameterValue("focal-server-machine-name", false)!= null) return false;

		// A null default name from the subclass means no usable focal server, so the advanced flow
		// is required.
		if(getFocalDefaultServerName() == null) return true;
		else return false;
	}

}
