/*
 * Drives one server through the two collection stages and keeps its error and done state between
 * rounds, so SupportManager can retry servers that failed. setFirstStage picks the stage before
 * makeSupport runs on a pool thread. The first stage creates a new Server and the second stage
 * reuses it, while progress goes to the shared SupportManager.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collection;

public class ServerHandler implements Comparable<ServerHandler> {

	/**
	 * Progress units per server; SupportManager sizes its bar as the number of servers times this,
	 * plus one.
	 */
	public static final int STAGES_AMOUNT = 3;

	private DbServer m_dbServer;
	private String m_folder;
	private Mode m_mode;
	private SupportType m_supportType;
	private SupportManager m_manager;
	private boolean m_firstStage;
	private boolean m_done = false;
	private Exception m_error;
	private Server m_server;

	public ServerHandler(DbServer dbServer, String folder, Mode mode,
	                     SupportManager manager, SupportType supportType) {
		m_dbServer = dbServer;
		m_folder = folder;
		m_mode = mode;
		m_manager = manager;
		m_supportType = supportType;
	}

	public DbServer getDbServer() {
		return m_dbServer;
	}

	public void setFirstStage(boolean first) {
		m_firstStage = first;
	}

	/**
	 * A first stage clears any earlier error so the server can be retried; a second stage is
	 * skipped when the first stage failed, which leaves that error in place.
	 */
	public void makeSupport() {
		if (m_firstStage) {
			m_error = null;
		} else if (m_error != null) {
			return;
		}

		try {
			makeSupportWorker();
			if (!m_firstStage) {
				m_done = true;
			}
		} catch (Exception e) {
			m_error = e;
			String serverName;
			try {
				serverName = m_dbServer.getName();
			} catch (Exception e2) {
				// If reading the name also fails, the numeric id is logged instead.
				serverName = Integer.toString(m_dbServer.getId());
			}
			SupportLogger.warning(e, "failed creating support for server (" + serverName + ")");
		}
	}

	public void makeSupportWorker() throws PssInternalException {

		UiMessage message = new UiMessage(12106);
		message.setParameter("server", m_dbServer.getName());

		// A server finished in an earlier round is not collected again; its second stage still
		// adds all STAGES_AMOUNT units, so the bar reaches its total.
		if (m_done) {
			if (!m_firstStage) {
				m_manager.updateProgress(message, STAGES_AMOUNT);
			}
			return;
		}

		m_manager.updateProgress(message, 0);
		if (m_firstStage) {
			m_server = new Server(m_dbServer, this, m_supportType);
		}
		m_server.buildSupportFolder(m_folder, m_mode, m_firstStage);
	}

	public void handleCrossServers(Collection<ServerHandler> allServers) throws PssInternalException {
		// Skipped if no first stage has created m_server.
		if (m_server == null) {
			return;
		}
		m_server.handleCrossServers(allServers);
	}

	public void addCrossServerData(Data data) throws PssInternalException {
		if (m_server == null) {
			return;
		}
		m_server.addCrossServerData(data);
	}

	public SupportManager getManager() {
		return m_manager;
	}

	/**
	 * Orders handlers by DbServer, so the TreeSet in SupportManager keeps one handler per equal
	 * server.
	 */
	public int compareTo(ServerHandler o) {
		return m_dbServer.compareTo(o.m_dbServer);
	}

	public int hashCode() {
		return m_dbServer.getId();
	}

	public Exception getError() {
		return m_error;
	}
}
