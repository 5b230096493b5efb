/*
 * Offers a default for the Sybase collector server in the setup process: if the PW focal server
 * installed behind the current proxy passes the collector's validity check, its name becomes the
 * default. The constructor adds the detected proxy id to the entry's scope. getRowset sets this
 * default and then hands off to the inherited rowset building.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

import org.jdom.Element;

public class EntrySybaseCollectorServer extends EntryGetServers {

	public EntrySybaseCollectorServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSybase.TYPE_COLLECTOR);
		addScope("detected-proxy-id");
	}

	@Override
	protected Element getRowset() throws PssInternalException {
		// Default to the PW focal server when it can also host the Sybase collector
		DbServer pwFpServer = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(getSetupProcess().getProxy());
		boolean validServer = RegisteredProductSybase.TYPE_COLLECTOR.isServerValid(pwFpServer);
		if (validServer) {
			getDefaults().setDefaultValue("collector-server-machine-name", pwFpServer.getName());
		}

		// The default is set before delegating, so it is already in place when the inherited
		// rowset is built.
		return super.getRowset();
	}

}
