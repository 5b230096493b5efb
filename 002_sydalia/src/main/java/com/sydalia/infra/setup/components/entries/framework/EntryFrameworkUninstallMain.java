/*
 * Uninstall-only setup entry that refuses to uninstall a proxy carrying a standalone main
 * component. The checks return early when exactly one proxy exists in total, when main is not
 * installed on the process proxy, or when it is not standalone. Otherwise the entry throws error
 * 17551 with the proxy alias. A simulated run does not record it as done.
 */
package com.sydalia.infra.setup.components.entries.framework;

import com.sydalia.infra.db.DbInstallations;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * verify main standalone is not uninstalled
 * 
 */
public class EntryFrameworkUninstallMain extends CollectionEntryNoResponse {

	public EntryFrameworkUninstallMain(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
		addScope("detected-proxy-id");
	}
	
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
	protected void execute() throws PssInternalException {
		// With exactly one proxy loaded in total, this entry never blocks the uninstall.
		if(DbProxies.loadAll(true).size() == 1) {
			return;
		}
		
		DbProxy proxy = getSetupProcess().getProxy();
		if(!RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(proxy)) {
			return;
		}
		if(!isMainStandAlone(proxy)) {
			return;
		}
		
		InfraException e = new InfraException(null, "cannot uninstall main standalone");
		e.setErrorNumber(17551);
		e.setParameter("proxy", proxy.getAlias());
		throw e;
	}

	/**
	 * Standalone is judged by count alone: exactly two installation records on the proxy gives
	 * true. One or three records give false.
	 */
	private boolean isMainStandAlone(DbProxy pProxy) throws PssInternalException {
		if(DbInstallations.loadByProxy(pProxy, true).size() == 2) {
			return true;
		}
		return false;
	}

}
