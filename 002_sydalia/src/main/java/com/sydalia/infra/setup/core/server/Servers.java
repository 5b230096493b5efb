package com.sydalia.infra.setup.core.server;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Caches Server objects by machine name and by the parameter naming them; several parameters may
 * map to the same Server.
 */
public class Servers {

	// cache of all servers in process
	private HashMap<String, Server> m_serversByServerName = new HashMap<>();
	private HashMap<String, Server> m_serversByParameterName = new HashMap<>();
	private SetupProcess m_process;
	
	public Servers(SetupProcess process) {
		m_process = process;
	}

	@Override
	public String toString() {
		// obtain names of all servers
		String serversByName;
		serversByName = new EnhancedSet<>(m_serversByServerName.keySet()).toNiceString();

		// obtain list of server by parameter names and the identifiers
		String serverByParameter = "";
		for (String parameter : m_serversByParameterName.keySet()) {

			Server server = m_serversByParameterName.get(parameter);
			serverByParameter = serverByParameter + " " + parameter + "=" + server.getName();
		}

		String debugInfo = "server by name: " + serversByName + "\n" +
						   "servers by parameters: " + serverByParameter;
		return debugInfo;
	}
	
	public String getIds() {
		// look at all servers
		String ids = "";
		for (Server server : m_serversByServerName.values()) {
			ids = ids + server.toString();
		}
		return "servers ids: " + ids;
	}

	/**
	 * invoked while preparing servers
	 * add server (mandatory)
	 * add parameter (generated if not set)
	 * @param load whether the server object is loaded
	 * @param serverNameParameter the server name parameter, or null
	 * @param serverName the server name
	 * @throws PssInternalException 
	 */
	private void prepareServer(boolean load, String serverNameParameter, String serverName) throws PssInternalException {

		// locate server object
		Server server = m_serversByServerName.get(serverName);
		if (server == null) {
			
			// server object doesn't exist
			// first check if server name parameter exists
			if (serverNameParameter == null) {
				
				// server name parameter doesn't exist, create a unique name for it in the process parameters
				serverNameParameter = "_added_" + serverName + "-server-machine-name";
				
				// add unique parameter to process
				m_process.getParameters().setParameter(serverNameParameter, serverName);
			}
			
			// create server, if not loaded only 'fake' server object is created
			if (load) {
				server = new Server(m_process, serverNameParameter, true);
			}
			// no object exists, create new with parameter
			else {
				server = new Server(m_process, serverNameParameter, false /*do not load*/);
			}
			
			// save in cache by name
			m_serversByServerName.put(serverName, server);
		}

		// save in cache by parameter name
		m_serversByParameterName.put(serverNameParameter, server);
	}

	
	public Server getServerByName(String name, boolean mandatory) throws PssInternalException {

		// locate server
		Server server = m_serversByServerName.get(name);
		if (server == null) {

			// server not in process - add it to the process servers
			// load server from database by name instead of parameter
			if (DbServer.loadByProxyAndName(m_process.getProxy(), name, true /*mandatory*/, false) != null) {
				
				SetupLogger.getLogger().fine("server (" + name + ") not found in process, adding on the fly");

				// server exists in db - create server object (this will allow re-check by names to work)
				prepareServer(true, null, name);

				// obtain server object again
				server = m_serversByServerName.get(name);
			}
		}
		else {
			// check if server credentials changed when accessed via name
			server.ensureEncryptionOk();
		}
		
		// check if valid
		if (mandatory && (server == null)) {
			throw new InfraException(null, "server name (" + name + ") not found for proxy " + m_process.getProxy().getId());
		}

		return server;
	}

	
	public Server getServerByParameter(String serverNameParameter, boolean mandatory) throws PssInternalException {

		// locate server
		Server server = m_serversByParameterName.get(serverNameParameter);
		
		// check if need to re-load server (also if value of server name from parameters different)
		if (server != null) {
			// The parameter value or the port may have changed since caching; both cache entries
			// are dropped so the lookup below rebuilds the Server.
			if (isReloadServerRequired(server, serverNameParameter)) {
				m_serversByServerName.remove(server.getName());
				m_serversByParameterName.remove(serverNameParameter);
				server = null;
			}
		}

		if (server == null) {
			
			// check if server name parameter exists
			String currentServerName = m_process.getParameters().getParameterValue(serverNameParameter, false);
			if (currentServerName != null) {

				// load server object if first time
				prepareServer(true, serverNameParameter, currentServerName);			
			
				// obtain server
				server = m_serversByParameterName.get(serverNameParameter);
			}
		}

		
		// check if valid
		if (mandatory && (server == null)) {
			throw new InfraException(null, "server name parameter (" + serverNameParameter + ") not found");
		}

		return server;
	}


	/**
	 * Check if value of server name or port from parameters is different than expected from current processes
	 * @param server
	 * @param serverNameParameter
	 * @return
	 * @throws PssInternalException
	 */
	private boolean isReloadServerRequired(Server server, String serverNameParameter) throws PssInternalException {

		// check name exists in process
		String currentServerName = m_process.getParameters().getParameterValue(serverNameParameter, false);
		// A missing parameter value does not force a reload; only a different value does.
		if ((currentServerName != null) && (!currentServerName.equals(server.getName()))) {
			return true;
		}

		// check if port has changed
		Integer currentServerPort = m_process.getParameters().getParameterValueAsInteger("server-machine-port-" + server.getName(), false);
		Integer oldServerPort = server.getParameters().getPort(false);
		// If either port is unknown, no reload is forced.
		if ((currentServerPort != null) && (oldServerPort != null) && (!currentServerPort.equals(oldServerPort))) {
			return true;
		}
		
		return false;
	}


	/**
	 * Clone servers
	 * 
	 * @param newProcess
	 *            the new parameters
	 * @return the new process servers
	 * @throws PssInternalException
	 *             on failure to clone
	 */
	public Servers deepClone(SetupProcess newProcess) throws PssInternalException {
		Servers newServers;
		Server oldServer;
		Server newServer;
		String parameterName;
		String newParameterValue;

        // create clone servers
		newServers = new Servers(newProcess);
		
		// look at original parameters and clone as needed
		for (String oldParameterName : m_serversByParameterName.keySet()) {
			oldServer = m_serversByParameterName.get(oldParameterName);
			
			// locate server name parameter in the new process (if exists)
			parameterName = oldParameterName;
			newParameterValue = newProcess.getParameters().getParameterValue(parameterName, false);
				
			// if target parameter don't exist or has the same value as in the original, then clone!
			if (newParameterValue != null && !oldServer.getName().equals(newParameterValue)) {
				continue;
			}
			
			// clone server
			newServer = oldServer.deepClone();
			
			// save server by parameter name
			newServers.m_serversByParameterName.put(parameterName, newServer);
			
			// save server in servers for lookup by name
			newServers.m_serversByServerName.put(newServer.getName(), newServer);			
		}

		return newServers;
	}


	public void reset() {
		m_serversByParameterName = new HashMap<>();
		m_serversByServerName = new HashMap<>();
	}

}
