package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.engine.ServerSettings;
import com.sydalia.autodiscovery.shared.session.ConnectionProperties;
import com.sydalia.autodiscovery.shared.session.Session;
import com.sydalia.autodiscovery.shared.session.SessionFactory;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;

/**
 * AutoDiscovery task execution class.
 * this class responsible to check connectivity to the servers that have been defined as needed to be checked.
 * 
 */
public class VerifyCredentialsTask {

	ServerSettings m_serverSettings;

	/**
	 * constructor of the '{@link VerifyCredentialsTask}' class.
	 * @param serverSettings - a {@link ServerSettings} instance
	 * @throws ADException 
	 */
	public VerifyCredentialsTask(ServerSettings serverSettings) throws ADException {

		m_serverSettings = serverSettings;

	}

	/**
	 * creates a session for checking the connectivity.
	 * @throws PssInternalException
	 */
	public void invoke() throws PssInternalException {
		Session session  = null;
		try {

			// Hosts with an i3 listener are rejected up front; this rejection is itself caught
			// below and rethrown as 1005161.
			if (Topology.getInstance().isHostWithI3Listener(m_serverSettings.getHostName())){

				throw new ADException( "Host: "+m_serverSettings.getHostName() +" has i3 listener installed on. Server credentials will not be checked" 
				,1 );

			}

			ConnectionProperties properties = m_serverSettings.getConnectionProperties();
			String sessionConfiguration = ADConfig.getADConfig().getSessionConfigurationRegistry();
			SessionFactory factory = SessionFactory.getInstanceByi3RegistryConfig(sessionConfiguration);
			// Opening the session is the credential check; success means getSession returned
			// without throwing.
			session = factory.getSession(properties);

		} catch (Throwable e) {
			Object[] params = { m_serverSettings.getHostName(), m_serverSettings, "exception thrown while executing task" };
			ADLogger.focalLogger.log(Level.SEVERE, "1005161", params, e);
			throw new ADException("1005161",params ,12, e);
		}finally{

			// The session is opened only to test connectivity and is always closed; errors while
			// closing are ignored so they do not mask the check result.
			if (session != null){
				try {
					session.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public String toString() {
		return new StringBuffer().append("VerifyCredentialsTask").toString();

	}

}
