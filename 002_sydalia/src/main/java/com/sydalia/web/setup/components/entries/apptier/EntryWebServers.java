/*
 * Lists the candidate servers for the web tier and keeps only those the selected web server type
 * accepts. The constructor passes the dynamic-instrumentation product type to EntryGetServers.
 * isValid looks up the type from the current "web-type" parameters on each call and delegates to
 * WebServerType.isValid.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.configuration.CollectorInstallConfiguration;
import com.sydalia.web.setup.components.configuration.WebServerType;

public class EntryWebServers extends EntryGetServers
{

	/*******************************************************************************/

	public EntryWebServers(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess, RegisteredProductWeb.TYPE_DYNAMIC_INSTRUMENTATION);
		addScope("detected-proxy-id");
		addScope("web-type");
	}

	/**
	 * Called once per candidate server, so a change to "web-type" changes which servers pass.
	 */
	protected boolean isValid(DbServer dbServer) throws PssInternalException
	{
		WebServerType type = CollectorInstallConfiguration.getInstance().getWebServerType(getParameters());
		return type.isValid(dbServer);
	}
}
