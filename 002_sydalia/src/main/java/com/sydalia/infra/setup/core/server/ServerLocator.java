/*
 * Finds the DbServer record for a machine from an alias, a full name and a port by trying several
 * lookups in a fixed order and returning the first hit. locate() calls locateServer(), which tries
 * the alias in the database, a site configuration fetched for the full name and port, and then the
 * full name and its resolved IP address. Every database query can be limited to one proxy, and it
 * includes unmonitored servers only when m_mustHaveBa is false. A found server is dropped when a
 * BA listener is required but missing.
 */
package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class ServerLocator
	{
	private String	m_serverAlias;
	private String	m_serverFullName;
	private int	m_port;

	private DbProxy  m_limitToProxy;

	private boolean	m_mustHaveBa;
	private boolean	m_useCommunication;
	private boolean	m_locateByFullName;
	private boolean	m_findAnyServerPort;

	public ServerLocator(String serverAlias, String serverFullName, Integer port, boolean useCommunication, boolean mustHaveBa, boolean locateByFullName, boolean findAnyServerPort, DbProxy limitToProxy) throws PssInternalException
		{
		m_serverAlias 		= serverAlias;
		m_serverFullName 	= serverFullName;
		m_useCommunication 	= useCommunication;
		m_mustHaveBa 		= mustHaveBa;
		m_locateByFullName	= locateByFullName;
		m_findAnyServerPort	= findAnyServerPort;
		m_limitToProxy		= limitToProxy;

		// A null or zero port means none was given: the SiteConfigParms port is used, and
		// m_findAnyServerPort is forced true even if the caller passed false.
		if ((port == null) ||
		    (port.intValue() == 0))
			{
			m_port 				= new SiteConfigParms().getI3FPServerPort();
			m_findAnyServerPort = true;
			}
		else
			{
			m_port 				= port.intValue();
			}
		}

	/**
	 * Returns null when every lookup misses, or when m_mustHaveBa is set and containsListener
	 * reports no BA listener on the found server.
	 */
	public DbServer locate() throws PssInternalException
		{
		DbServer server = locateServer();
		if (server == null)
			{
			return null;
			}

		if (m_mustHaveBa &&
		    !RegisteredProductInfrastructure.containsListener(server, false))
			{
			SetupLogger.getLogger().fine("server (" + m_serverAlias + ") does not have BA");
			return null;
			}

		return server;
		}

	/**
	 * With m_findAnyServerPort the alias lookup runs before the communication lookup, otherwise
	 * after it. Full-name and IP lookups run last and only with m_locateByFullName. Example:
	 * findAny false and useCommunication true gives the order communication, alias, full name, IP.
	 */
	private DbServer locateServer() throws PssInternalException
		{
		DbServer server;

		if (m_findAnyServerPort)
			{
			server = locateByNameInDb();
			if (server != null)
				{
				return server;
				}
			}

		if (m_useCommunication)
			{
			server = locateByCommunicationMessage();
			if (server != null)
				{
				return server;
				}
			}

		if (!m_findAnyServerPort)
			{
			server = locateByNameInDb();
			if (server != null)
				{
				return server;
				}
			}

		if (m_locateByFullName)
			{
			server = locateByFullNameInDb(m_serverFullName);
			if (server != null)
				{
				return server;
				}

			// Fallback when the record is not stored under the host name: the name is resolved and
			// its address string is matched as a full name.
			server = locateByIpInDb();
			if (server != null)
				{
				return server;
				}
			}

		return null;
		}


	/**
	 * Resolution failure is logged at fine level and yields null; the address then goes through
	 * locateByFullNameInDb with the same port rules.
	 */
	private DbServer locateByIpInDb() throws PssInternalException
		{
		String ip;
		try	{
			ip	= InetAddress.getByName(m_serverFullName).getHostAddress();
			}
		catch (Exception e)
			{
			SetupLogger.getLogger().fine("cannot translate server (" + m_serverFullName + ") to IP", e);
			return null;
			}

		return locateByFullNameInDb(ip);
		}


	/**
	 * Tries the exact name and port first, and retries by name alone only when m_findAnyServerPort
	 * is set.
	 */
	private DbServer locateByFullNameInDb(String fullName) throws PssInternalException
		{
		boolean includeUnmonitored = !(m_mustHaveBa);

		DbServer server;

		if (m_limitToProxy == null)
			{
			server	= DbServer.loadByFullNameAndPort(fullName, m_port, includeUnmonitored, false);
			}
		else{
			server	= DbServer.loadByProxyFullNameAndPort(m_limitToProxy, fullName, m_port, includeUnmonitored, false);
			}
			
		if ((server == null) &&
		    (m_findAnyServerPort))
			{
			if (m_limitToProxy == null)
				{
				server	= DbServer.loadByFullNameGlobal(fullName, includeUnmonitored, false);
				}
			else{
				server	= DbServer.loadByProxyAndFullName(m_limitToProxy, fullName, includeUnmonitored, false);
				}
			}

		return server;
		}

	/**
	 * Tries the alias directly, then scans all servers (or the proxy's) and returns the first in
	 * list order whose port matches, or any port when m_findAnyServerPort is set, and whose name
	 * passes serverNameMatch.
	 */
	private DbServer locateByNameInDb() throws PssInternalException
		{
		boolean includeUnmonitored = !(m_mustHaveBa);

		DbServer dbServer;

		if (m_limitToProxy == null)
			{
			dbServer = DbServer.loadByNameGlobal(m_serverAlias, includeUnmonitored, false);
			}
		else{
			dbServer = DbServer.loadByProxyAndName(m_limitToProxy, m_serverAlias, includeUnmonitored, false);
			}
			
		if (dbServer != null)
			{
			return dbServer;
			}

		DbServers servers;
		
		if (m_limitToProxy == null)
			{
			servers	= DbServers.loadAll(false, includeUnmonitored);
			}
		else{	
			servers	= DbServers.loadByProxy(m_limitToProxy, false, includeUnmonitored);
			}
			
		for (DbServer server : servers)
			{
			if ((m_findAnyServerPort) ||
			    (server.getPort() == m_port))
				{
				if (serverNameMatch(server))
					{
					return server;
					}
				}
			}

		return null;
		}

	/**
	 * Compares trimmed, lower-cased names; beyond equality, dot-separated labels must agree up to
	 * the shorter name. Example: "db1.corp" vs "db1" gives true, and "db1.a" vs "db1.b" gives
	 * false. A name with no labels, such as an empty one, matches any name because the loop never
	 * runs.
	 */
	private boolean serverNameMatch(DbServer server) throws PssInternalException
		{
		String name1	= EnhancedString.lower(server.getName()).trim();
		String name2	= EnhancedString.lower(m_serverAlias).trim();

		if (name1.equals(name2))
			{
			return true;
			}

		StringTokenizer tok1	= new StringTokenizer(name1, ".");
		StringTokenizer tok2	= new StringTokenizer(name2, ".");


		while (tok1.hasMoreTokens() &&
		       tok2.hasMoreTokens())
			{
			String part1	= tok1.nextToken();
			String part2	= tok2.nextToken();

			if (!part1.equals(part2))
				{
				//
				// mismatch found
				//
				return false;
				}
			}

		//
		// excessive tokens should refer to the same server
		//
		return true;
		}


	/**
	 * Returns null when no configuration or local name comes back. Any exception, including one
	 * from the database lookup, is logged at fine level and also yields null, so locateServer
	 * moves on to its next step.
	 */
	private DbServer locateByCommunicationMessage() throws PssInternalException
		{
		boolean includeUnmonitored = !(m_mustHaveBa);

		try	{
			SiteConfiguration configuration	= SiteConfiguration.getServerSiteConfiguration(m_serverFullName, m_port, false);
			if (configuration == null)
				{
				return null;
				}

			String name	= configuration.getLocalName();
			if (name == null)
				{
				return null;
				}

			if (m_limitToProxy == null)
				{
				return DbServer.loadByNameGlobal(name, includeUnmonitored, false);
				}
			else{
				return DbServer.loadByProxyAndName(m_limitToProxy, name, includeUnmonitored, false);
				}
			}
		catch (Exception e)
			{
			SetupLogger.getLogger().fine("failed getting server (" + m_serverFullName + ") port (" + m_port + ") details", e);
			}

		return null;
		}
	}
