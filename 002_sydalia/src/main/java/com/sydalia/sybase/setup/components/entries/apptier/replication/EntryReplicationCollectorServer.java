/*
 * Collection entry that offers servers for the Sybase replication-server installation type, scoped
 * to the detected proxy id. Before building the rowset it presets the collector machine-name
 * default to the server where the PW focal component is installed, but only when that server
 * passes the replication-server validity check; otherwise the default is left as it was.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import org.jdom.Element;

public class EntryReplicationCollectorServer extends EntryGetServers {
	
	public EntryReplicationCollectorServer(SetupProcess proxy) throws PssInternalException {
		super(proxy, RegisteredProductSybase.TYPE_REPLICATION_SERVER);
		addScope("detected-proxy-id");
	}
	
	protected Element getRowset() throws PssInternalException {
		// Default the collector server to the PW focal server when it can host the replication collector
		DbServer dbServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());
		if (RegisteredProductSybase.TYPE_REPLICATION_SERVER.isServerValid(dbServer))
			getDefaults().setDefaultValue("collector-server-machine-name", dbServer.getName());
		return super.getRowset();
	}
}
