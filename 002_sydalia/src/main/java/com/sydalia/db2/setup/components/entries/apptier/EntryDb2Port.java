/*
 * Fills "db2-port" from the script results held by the EntryDb2Db2Instance entry. It looks for a
 * detect result whose name is the selected instance followed by "/db2-port". The first matching
 * result wins; non-detect results are skipped. When nothing matches, the parent's value is used.
 * Edit changes are reported as allowed.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

public class EntryDb2Port extends CollectionEntryDetectOneField {

	public EntryDb2Port(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("db2-instance");
		addScope("collector-server-machine-name");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "db2-port";
	}

	@Override
	protected String getValue() throws PssInternalException {
		EntryDb2Db2Instance detect = (EntryDb2Db2Instance) getEntries().getFirstEntryByClass(
			EntryDb2Db2Instance.class);
		LinkedList<ScriptResult> list = detect.getScriptResult();

		// For instance "db2inst1" the key is "db2inst1/db2-port".
		String detectedPort = getParameters().getParameterValue(
			"db2-instance", true) +
			"/" + "db2-port";

		for (ScriptResult result : list) {
			if (result instanceof ScriptResultDetect) {
				ScriptResultDetect detectResult = (ScriptResultDetect) result;

				if (detectResult.getDetectedName().equals(detectedPort)) {
					return detectResult.getDetectedValue();
				}
			}
		}

		// Reached when the list is empty or no detect result carries the key.
		return super.getValue();
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

}
