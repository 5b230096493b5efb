/*
 * Normalises "db2-sap-system-name" to upper case at VALUES_BYPASS priority, with no user response.
 * The entry is never mandatory. setDone ignores simulated runs, so the done state changes only in
 * a real run.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryDb2SapSystemFix extends CollectionEntryNoResponse {
	public EntryDb2SapSystemFix(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("db2-sap-system-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}

	@Override
	protected void execute() throws PssInternalException {
		String name = getParameters().getParameterValue("db2-sap-system-name", true);
		// For example, "ab1" becomes "AB1" and is written back.
		String upper = EnhancedString.upper(name);

		// A name already in upper case leaves both parameters and defaults untouched.
		if (name.equals(upper)) return;

		// Writes both the parameter and its default, so later default handling does not restore
		// the old spelling.
		setParameterAndForceDefaults("db2-sap-system-name", upper);
	}

	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}

	@Override
	public void setDone(boolean done, boolean simulate) {
		// Do nothing if simulate
		if (simulate) return;

		super.setDone(done, simulate);
	}
}
