/*
 * Refuses a fresh install of a server name already taken on the current proxy by a server that has
 * a listener. It checks only during install-mode runs of a server setup process. A missing server,
 * or one without a listener, passes silently.
 */
package com.sydalia.infra.setup.components.entries.server;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryServerNameVerify extends CollectionEntryNoResponse
{
	private ServerEntryUtil m_util;
	
	public EntryServerNameVerify(SetupProcess setupProcess, String prefix, String suffix) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		m_util = new ServerEntryUtil(prefix, suffix);
		m_util.handleScope(this);
	}

	public boolean isMandatory() throws PssInternalException
	{
		return m_util.isMandatory(this);
	}

	protected void execute() throws PssInternalException
	{
		// Other modes and other process types skip the check, because they are not adding a new
		// server.
		if ((getSetupProcess().getMode() instanceof SetupModeInstall) == false)
			return;
		
		if ((getSetupProcess() instanceof SetupProcessServer) == false)
			return;
		
		DbProxy proxy = getSetupProcess().getProxy();
		String serverName = m_util.getServerName(this);
		checkExistsOnCurrentProxy(proxy,serverName);
	}
	
	private void checkExistsOnCurrentProxy(DbProxy proxy, String serverName) throws PssInternalException
	{
		DbServer dbServer = DbServer.loadByProxyAndName(proxy, serverName, false, false);
		if (dbServer == null)
			return;
		
		// A record alone does not block. Only a server that already holds a listener raises error
		// 11555 with the name.
		if (RegisteredProductInfrastructure.containsListener(dbServer, false))
		{
			InfraException error = new InfraException(null, "server already installed");
			error.setErrorNumber(11555);
			error.setParameter("name", serverName);
			throw error;
		}
	}
}
