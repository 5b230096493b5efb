/*
 * Supplies "symmetric-api-path" and is always enabled. When "install-storage" is true, read from
 * defaults or parameters, the default is detected by running the "ud-detect-emc" script on the
 * collector DB server. Detection is optional, so a run with no results yields an empty default.
 * When the flag is false, no default is set and the script does not run.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryDb2SymmetricApiPath extends CollectionEntryDetectOneField {
	public EntryDb2SymmetricApiPath(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "symmetric-api-path";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The detection script runs only when storage installation is requested.
		if (getFromDefaultsOrParametersAsBoolean("install-storage", true)) {
			getDefaults().setDefaultValue(getRequiredField(), getDetectedPath());
		}
	}

	private String getDetectedPath() throws PssInternalException {
		SetupProcessTierWithCollector process = (SetupProcessTierWithCollector) getSetupProcess();

		ScriptInput input = new ScriptInput();

		// Auto input is off, so the script gets only the one value-less line added next.
		input.setAutoInput(false);
		input.addLineWithoutValue("/products/i3fp/install/properties/results/");

		ScriptCollection script = new ScriptCollection(process, "ud-detect-emc", input,
			process.getCollectorDbServer());

		// Marked optional so the script may return no result; the size check below handles that
		// case.
		script.setOptionalDetection(true);
		script.invoke();

		// Detection is optional, so there may be no result
		if (script.getScriptResults().size() == 0) return "";

		// Only the first result is read, and its detected value becomes the default path.
		ScriptResultDetect detect = (ScriptResultDetect) script.getScriptResults().getFirst();

		return detect.getDetectedValue();
	}

	@Override
	protected boolean isEnabled() throws PssInternalException {
		return true;
	}
}
