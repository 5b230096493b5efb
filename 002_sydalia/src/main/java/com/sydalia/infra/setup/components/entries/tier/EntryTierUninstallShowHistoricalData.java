/*
 * An uninstall question entry that asks for the single field show-historical-data. It is enabled
 * only when the static check in EntryTierUninstallHistoricalDataSupported passes for the tier
 * process and the instance is monitored. Its default is false for an unmonitored instance, and
 * otherwise the result of that same check.
 */
package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierUninstallShowHistoricalData extends CollectionEntryDetectOneField 
{
	public EntryTierUninstallShowHistoricalData(SetupProcess p_setupProcess) throws PssInternalException {
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		SetupProcessTier processAppTier = (SetupProcessTier) p_setupProcess;
		addScope(processAppTier.getInstanceServerNameParameterName());
	}

	@Override
	protected boolean runInMode(SetupMode p_setupMode) throws PssInternalException {
		if (p_setupMode == null) {
			return false;
		} else if (!(p_setupMode instanceof SetupModeUninstall)) {
			return false;
		}		
		return true;
	}
	
	/**
	 * Both conditions must hold; the support check runs first, so the instance's monitored flag is
	 * read only when support is reported.
	 */
	@Override
	protected boolean isEnabled() throws PssInternalException {
		if (!EntryTierUninstallHistoricalDataSupported.isUnmonitorSupported((SetupProcessTier)getSetupProcess())) {
			return false;
		}
		if (!instanceIsMonitored()) {
			return false;
		}
		return true;
	}	
	
	/**
	 * This key is the same parameter that EntryTierUninstallSetMonitoredParameters later reads and
	 * narrows.
	 */
	protected String getRequiredField() throws PssInternalException {
		return "show-historical-data";
	};

	
	/**
	 * super runs first, so the default set here replaces any default for the field that super
	 * assigned.
	 */
	protected void handleDefaults() throws PssInternalException {
		super.handleDefaults();
		if (!instanceIsMonitored()) {
			getDefaults().setDefaultValue(getRequiredField(), false);
			return;
		}
		getDefaults().setDefaultValue(getRequiredField(), EntryTierUninstallHistoricalDataSupported.isUnmonitorSupported((SetupProcessTier)getSetupProcess()));
	}

	/**
	 * Reads the monitored flag from the process's DbInstance on every call; nothing is cached
	 * between isEnabled and handleDefaults.
	 */
	private boolean instanceIsMonitored() throws PssInternalException  
	{
		DbInstance dbInstance = ((SetupProcessTier)getSetupProcess()).getDbInstance();
		return dbInstance.getMonitored();
	}	
}
