/*
 * One-field detector for "other-monitor-method". It defaults to the local monitor method, reports
 * edit changes as not allowed, and disables itself in edit mode. The chosen value is later read by
 * EntryOtherGetServers.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.types.OtherMonitorMethodEnum;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryOtherGetMonitorMethod extends CollectionEntryDetectOneField {

	public EntryOtherGetMonitorMethod(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "other-monitor-method";
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		getDefaults().setDefaultValue("other-monitor-method", OtherMonitorMethodEnum.MONITOR_METHOD_LOCAL.toString());
	}
	
	protected boolean isAllowEditChange() throws PssInternalException { return false; }
	
	@Override
	protected boolean isEnabled() throws PssInternalException {
		// In edit mode the entry is disabled, so an existing tier keeps its monitor method.
		if(getSetupProcess().getMode() instanceof SetupModeEdit) {
			return false;
		}
		return true;
	}
}
