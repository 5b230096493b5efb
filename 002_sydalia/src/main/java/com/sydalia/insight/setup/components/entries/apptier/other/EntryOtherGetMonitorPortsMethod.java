/*
 * One-field detector for "other-monitor-ports" that defaults to static ports. Edit changes are
 * allowed.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.OtherMonitorPortsEnum;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherGetMonitorPortsMethod extends CollectionEntryDetectOneField {

	public EntryOtherGetMonitorPortsMethod(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-monitor-ports";
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
		// The enum constant's toString() output is stored as the default value.
		getDefaults().setDefaultValue("other-monitor-ports", OtherMonitorPortsEnum.MONITOR_PORTS_STATIC.toString());
	}
	
	protected boolean isAllowEditChange() throws PssInternalException { return true; }
}
