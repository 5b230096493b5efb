/*
 * Changes a server's full name and announces it. The new full name is set on the given DbServer
 * and saved, then the server's name and proxy go to RenameServer.updateServers. After that,
 * syncAndinform syncs the server's proxy and sends one informer request with the event
 * RENAME-SERVER-FULL-NAME and the server name as updated-server.
 */
package com.sydalia.infra.renamemove.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;
import com.sydalia.shared.util.sync.SyncProxy;

public class RenameServerFullName
{
	// db
	private DbServer m_server;

	// new full name
	private String m_serverFullName;

	public RenameServerFullName(DbServer server, String serverFullName)
	{
		m_server = server;
		m_serverFullName = serverFullName;
	}

	public void invoke() throws PssInternalException
	{
		m_server.setFullName(m_serverFullName);
		// The change is saved before updateServers and syncAndinform run, so a failure in saving
		// throws before anything is synced or announced.
		m_server.update();
		RenameServer.updateServers(m_server.getName(), m_server.getProxy());
		syncAndinform();
	}

	protected void syncAndinform() throws PssInternalException
	{
		SyncProxy.syncToProxy(m_server.getProxy().getId(), true, false, false, false, true);
		InformerParameters parameters = new InformerParameters(
			RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
			RegisteredProductInfrastructure.INSTALLATION_BA.getCode(),
			null, m_server.getProxy().getId(), "RENAME-SERVER-FULL-NAME");
		parameters.addFreeParameter("updated-server", m_server.getName());
		InformerRequestor request = new InformerRequestor();
		request.addRequest(parameters);
		request.send();
	}
}
