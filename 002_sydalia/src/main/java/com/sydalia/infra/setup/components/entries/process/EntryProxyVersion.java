/*
 * Setup entry that checks the focal server installed on the process proxy against the main
 * server's version. It returns early when PmdbManager is not ready, when that server is the main
 * server itself, or when ServersVersions reports it up to date. Otherwise it throws one of two
 * errors.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * verify proxy is updated
 */
public class EntryProxyVersion extends CollectionEntryNoResponse {

	public EntryProxyVersion(SetupProcess pProcess) throws PssInternalException {
		super(pProcess);
		addScope("detected-proxy-id");
	}

	

	@Override
	protected void execute() throws PssInternalException {
		if(!PmdbManager.getInstance().isReady()) {
			//pmdb not ready - nothing to check
			return;
		}
		DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		DbProxy proxy = getSetupProcess().getProxy();
		DbServer server = RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(proxy);
		
		// When main and the proxy's focal server are the same server there is no separate version
		// to compare.
		if(main.equals(server)) {
			//main actually is the proxy
			return;
		}
		
		ServersVersions serverVersions = UpdatesCache.getServersVersions(false);
		if(serverVersions.isServerUptoDate(server)) {
			//ok
			return;
		}
		
		//not ok
		String serverVersion = serverVersions.getServerVersion(server).toString();
		String mainVersion = serverVersions.getMainServerVersion().toString();
		if(serverVersion.equals(mainVersion)) {
			InfraException e = new InfraException(null, "proxy update failed");
			e.setErrorNumber(17729);
			e.setParameter("proxy", proxy.getAlias());
			throw e;
		}
		InfraException e = new InfraException(null, "proxy not updated");
		e.setErrorNumber(17527);
		e.setParameter("proxy", proxy.getAlias());
		e.setParameter("proxy-version", serverVersion);
		e.setParameter("main-version", mainVersion);
		throw e;
	}

}
