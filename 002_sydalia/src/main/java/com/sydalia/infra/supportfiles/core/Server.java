/*
 * Collects support data for one server in two stages, driven by its ServerHandler. The first stage
 * checks that the server's agent answers. It then gathers installation, instance, log and filter
 * data into a Data object held in m_data, and cross-server data can be appended to it afterwards.
 * The second stage passes that same Data to buildSupportFolder, which writes the server's files
 * under the support folder. getHostName asks the server for its host name once and caches the
 * answer.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.streams.StringStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;

/**
 * server-specific information handler.
 * handling of server with multiple installations on it.
 */
public class Server {

	private DbServer m_server;
	private ServerHandler m_handler;
	/**
	 * Cache for getHostName; null means the server has not been asked yet.
	 */
	private String m_hostName = null;
	private SupportType m_supportType;
	/**
	 * Set only by the first stage, so it is null until then, and both cross-server methods do
	 * nothing while it is null.
	 */
	private Data m_data;
	public Server(DbServer dbServer,
	              ServerHandler handler,
		          SupportType supportType) {
		m_server = dbServer;
		m_handler = handler;
		m_supportType = supportType;
	}

	/**
	 * Checks the agent at address "/server_id/<id>", e.g. "/server_id/7" for id 7, and throws an
	 * InfraException with error number 12101 when it does not answer.
	 */
	private void verifyServerUp() throws PssInternalException {

		String serverAddress = "/server_id/" + m_server.getId();

		boolean serverUp = new CommunicationVerifier().isAgentUp(serverAddress);
		if (serverUp) {
			return;
		}
		InfraException e = new InfraException(null, "server " + m_server.getName() + " is down");
		e.setErrorNumber(12101);
		throw e;
	}

	/**
	 * The second stage reuses the Data built by the first stage on this same object, so the first
	 * stage must have run and succeeded before the second is called.
	 */
	public void buildSupportFolder(String supportFolder, Mode mode,
	                               boolean firstStage) throws PssInternalException {

		if (firstStage) {
			SupportLogger.fine("creating zip for server " + m_server.getName() + "folder " + supportFolder);

			verifyServerUp();
			m_data = new Data();
			// In FULL mode the EXPRESS configuration is gathered first, still with FULL as the
			// real mode, and the FULL configuration is appended after it; other modes gather only
			// their own configuration.
			if (mode.equals(Mode.FULL)) {
				m_data.append(getRequiredData(Mode.EXPRESS, mode));
			}
			m_data.append(getRequiredData(mode, mode));
		} else { // second stage
			m_data.buildSupportFolder(this, supportFolder, m_handler);
		}
	}

	/**
	 * Each collector is built with this server and both modes, and its results are appended in a
	 * fixed order: installations, instances, logs, then filters.
	 */
	private Data getRequiredData(Mode configurationMode,
	                             Mode realMode) throws PssInternalException {
		Data data = new Data();

		Installations installations = new Installations(this, configurationMode, realMode, m_supportType);
		data.append(installations.getRequiredData());

		Instances instances = new Instances(this, configurationMode, realMode, m_supportType);
		data.append(instances.getRequiredData());

		ConfigLogs logs = new ConfigLogs(this, configurationMode, realMode);
		data.append(logs.getRequiredData());

		ConfigFilters filters = new ConfigFilters(this, configurationMode, realMode);
		data.append(filters.getRequiredData());

		return data;
	}

	public DbServer getDbServer() {
		return m_server;
	}

	public String getHostName() throws PssInternalException {
		if (m_hostName != null) {
			return m_hostName;
		}
		try {
			InputStream dummyIn = new ByteArrayInputStream("dummy".getBytes("UTF-8"));
			ClientData data = new ClientData(dummyIn);
			// A placeholder body is sent with the in-get-hostname request, and the whole reply
			// stream is read as the host name.
			ClientRequestor req = new ClientRequestor("in-get-hostname", "/server_id/" + m_server.getId());
			data = req.sendAndReceive(data);
			StringStream sin = new StringStream(data.getReturnedInputStream());
			m_hostName = sin.loadAllToString();
			// Trailing CR and LF characters are stripped one at a time, e.g. "host1\r\n" becomes
			// "host1".
			while (m_hostName.endsWith("\r") || m_hostName.endsWith("\n")) {
				m_hostName = m_hostName.substring(0, m_hostName.length() - 1);
			}
		} catch (Exception e) {
			SupportLogger.warning(e, "cannot get hostname of (" + m_server.getName() + ")");
			m_hostName = m_server.getName();
		}
		return m_hostName;
	}

	public ServerHandler getServerHandler() {
		return m_handler;
	}

	public void handleCrossServers(Collection<ServerHandler> allServers) throws PssInternalException {
		if (m_data != null) {
			m_data.handleCrossServers(allServers, m_server);
		}
	}

	public void addCrossServerData(Data data) throws PssInternalException {
		if (m_data != null) {
			m_data.append(data);
		}
	}
}
