/*
 * Support-matrix check for the server named by the "collector-server-machine-name" parameter. It
 * checks against the DB2 collector installation type RegisteredProductDb2.TYPE_COLLECTOR. The
 * check itself is done by EntrySupportMatrixForServerParameter, using these two values.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SupportMatrix extends EntrySupportMatrixForServerParameter {
	public EntryDb2SupportMatrix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	public String getServerParameterName() throws PssInternalException {
		return "collector-server-machine-name";
	}

	@Override
	protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
		return RegisteredProductDb2.TYPE_COLLECTOR;
	}

}
