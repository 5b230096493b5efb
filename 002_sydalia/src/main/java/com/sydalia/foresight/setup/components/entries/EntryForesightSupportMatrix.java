/*
 * Support-matrix entry for the Foresight focal point. It ties the base class's optional server
 * check to the install-foresight flag, to the Foresight focal installation type and to the
 * foresight-server-machine-name parameter.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryForesightSupportMatrix extends EntrySupportMatrixForServerParameterOptional {

	public EntryForesightSupportMatrix( SetupProcess process ) throws PssInternalException {
		super( process, "install-foresight" );
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductForesight.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName( ) throws PssInternalException {
		// This is the same parameter that EntryForesightServer fills with a default taken from the
		// PW server name.
		return "foresight-server-machine-name";
	}

}
