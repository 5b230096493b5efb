package com.sydalia.shared.util.db;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * A server of the infra database found by its name (short or full), for its connection data.
 */
public class Server
{
	private final DbServer m_server;

	/**
	 * @throws PssInternalException when no server has this name
	 */
	public Server(String name) throws PssInternalException
	{
		// The short-name lookup may return null; only then is the name tried as a full name, so a
		// short name wins over an equal full name.
		DbServer server = DbServer.loadByNameGlobal(name, true, false);
		if (server == null)
			server = DbServer.loadByFullNameGlobal(name, true, true);
		m_server = server;
	}

	public String getName() throws PssInternalException
	{
		return m_server.getName();
	}

	/** The communication port of the server, -1 when none is known. */
	public int getPort() throws PssInternalException
	{
		return m_server.getPort();
	}
}
