/*
 * Supplies the two hooks that the inherited server-parameter support-matrix entry calls: the
 * component installation type and the name of the parameter that holds the server machine name.
 * Both return constants, so every instance reports the same values whatever setup process it was
 * built with.
 */
package com.sydalia.oracle.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOracleFocalSupportMatrix extends EntrySupportMatrixForServerParameter {

	public EntryOracleFocalSupportMatrix(final SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		// This fixes the entry to the focal component type.
		return RegisteredProductOracle.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		return "focal-server-machine-name";
	}

}
