package com.sydalia.infra.setup.components.entries.tier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryTierUninstallSetMonitoredParameters extends CollectionEntryNoResponse 
{
	public EntryTierUninstallSetMonitoredParameters(SetupProcess p_setupProcess) throws PssInternalException {
		super(p_setupProcess);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope(((SetupProcessTier)p_setupProcess).getInstanceServerNameParameterName());
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessTier setupProcess = (SetupProcessTier) getSetupProcess();
		DbInstance dbInstance = setupProcess.getDbInstance(); 
		getParameters().setParameter("uninstall-run-scripts", dbInstance.getMonitored());
		boolean supportHistoricalData = dbInstance.getTechnologyCode().isShowHistoricalDataSupported();
		// A missing value defaults to true; the AND below turns it false when the technology lacks
		// support, e.g. user true and unsupported gives false; it can never turn false into true.
		boolean showHistoricalData = getParameters().getParameterValueAsBooleanWithDefault("show-historical-data", true);
		showHistoricalData = showHistoricalData && supportHistoricalData;
		getParameters().setParameter("historical-data-supported", supportHistoricalData);
		getParameters().setParameter("show-historical-data",showHistoricalData);
	}
	
	/**
	 * Same rule as the other uninstall entries: true only for a non-null SetupModeUninstall.
	 */
	@Override
	protected boolean runInMode(SetupMode p_setupMode) throws PssInternalException {
		if (p_setupMode == null) {
			return false;
		}
		if (p_setupMode instanceof SetupModeUninstall) {
			return true;
		}
		return false;
	}

	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.VALUES_BYPASS;
	}
	
	/**
	 * In wizard mode this returns without calling super, so the entry's done state is left as it
	 * was.
	 */
	public void setDone(boolean done, boolean wizardMode)
	{
		if (wizardMode)
			return;
		super.setDone(done, wizardMode);
	}	
}
