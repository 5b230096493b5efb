/*
 * Checks that the connection pool can supply a connection under a name derived from the agent. It
 * borrows one and returns it at once; on a pool failure it logs a warning and adds a message
 * naming the connection.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import java.sql.Connection;

public class AnalyzerCheckConnectionPool extends AbstractRemoteIvpAnalyzer {

	@Override
	public void analyzeOnLocalMachine() throws PssInternalException {
		ConnectionManager connectionManager = ConnectionManager.getInstance();
		String connectionName = getConnectionName();
		doWork(connectionManager, connectionName);
	}

	private void doWork(ConnectionManager connectionManager, String connectionName) throws PssInternalException {
		try {
			Connection connection = connectionManager.getConnection(connectionName);
			connectionManager.freeConnection(connection);
		} catch (ConnectionPoolException e) {
			Object[] parms = new Object[] { connectionName };
			AgentsLogger.getLogger().warning("1000047", "verify connection failed", parms, e);

			UiMessage message = new UiMessage(11773);
			message.setParameter("connection-name", connectionName);
			addMessage(message);
		}
	}

	/**
	 * Joins the instance display name and the server name with a dash, so INST and srv1 give
	 * INST-srv1. It is protected so a subclass can change the naming.
	 */
	protected String getConnectionName() throws PssInternalException {
		return getAgent().getDisplayInstanceName() + "-" + getAgent().getServer().getName();
	}

}
