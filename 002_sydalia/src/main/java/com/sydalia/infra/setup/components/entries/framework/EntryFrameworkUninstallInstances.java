/*
 * Uninstall-only setup entry running at DEPENDENCIES priority. It loads the database instances of
 * the process proxy and passes them, with the focal component type and the parameters, to
 * EntryFocalDependencies.errorCannotUninstall, which makes the decision. A simulated run does not
 * record the entry as done.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * verify instances uninstalled
 * 
 */
public class EntryFrameworkUninstallInstances extends CollectionEntryNoResponse {

	public EntryFrameworkUninstallInstances(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
		addScope("detected-proxy-id");
	}
	
	/**
	 * A simulated run returns before the base class sees it, so only a real run can mark this
	 * entry done.
	 */
	@Override
	public void setDone(boolean pIsDone, boolean pIsSimulate) {
		if(pIsSimulate) return;
		super.setDone(pIsDone, pIsSimulate);
	}
	
	@Override
	protected boolean runInMode(SetupMode pMode) throws PssInternalException {
		if(pMode instanceof SetupModeUninstall) {
			return true;
		}
		return false;
	}


	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.DEPENDENCIES;
	}

	@Override
	protected void execute() throws PssInternalException {
		// Loads the proxy's instances with true as the second argument. Whether uninstalling is
		// blocked, and any error raised, is left to errorCannotUninstall.
		DbInstances dbInstances = DbInstances.loadByProxy(getSetupProcess().getProxy(), true);
		EntryFocalDependencies.errorCannotUninstall(RegisteredProductInfrastructure.TYPE_FOCAL, dbInstances, getParameters());
	}

}
