/*
 * Support-matrix entry for the focal component type. It binds EntrySupportMatrixForServerParameter
 * to the server named by the i3fp-server-machine-name parameter. The base class does the checking;
 * this class only supplies the type and the parameter name.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryI3fpSupportMatrix extends EntrySupportMatrixForServerParameter {

	public EntryI3fpSupportMatrix(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductInfrastructure.TYPE_FOCAL;
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		return "i3fp-server-machine-name";
	}

}
