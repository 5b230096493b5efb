package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.agents.core.tasks.ServerAgents;
import com.sydalia.infra.communication.core.CachedParameters;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.util.communication.CommunicationConnectException;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessageConstants;

/**
 * I3 Communication Verifier.
 *
 *
 */
public class I3CommunicationVerifier extends AbstractVerifier {

	private String m_alias;
	private CommunicationVerifier m_verifier;
	private String m_printableAlias;
	private DbServer m_server;
	private boolean m_connectTimeOut;

	/**
	 * I3CommunicationVerifier constructor.
	 */
	public I3CommunicationVerifier() {
		m_verifier = new CommunicationVerifier();
	}

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		setProductAndCode(configuration.getString("alias-product-and-code"));
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		boolean result = true;
		status.put("ALIAS", m_printableAlias);

		try {
			Integer connectTimeOut = null;
			// Without this flag a null timeout is passed; with it the cached "IN" value is used,
			// defaulting to 5000.
			if (m_connectTimeOut) {
				connectTimeOut = Integer.valueOf(Integer.parseInt(new CachedParameters("IN").getParm("connect-time-out", "5000")));
			}
			m_verifier.verifyAgentUp(m_alias, connectTimeOut);
		} catch (Exception e) {
			// Only connect failures on a server alias mark the listener down; other errors and
			// product aliases just report and rethrow.
			if (m_server != null && CommunicationConnectException.isConnectError(e)) {
				// If connect to a server fail update the listener status as down in Cache DB
				// ServerAgents.updateListenerDown depends on DbServer object and not on server id so we need to read the server from Cache DB.
				ServerAgents.updateListenerDown(m_server);
			}
			status.put("COMMUNICATION_ERROR", e);
			throw e;
		}

		return result;
	}

	/**
	 * Set whether the connect timeout from the cached parameters is used.
	 * 
	 * @param setConnectTimeOut
	 *            set connect time out
	 *
	 * @throws PssInternalException
	 *             declared for subclasses
	 */
	public void setConnectTimeOut(boolean setConnectTimeOut) throws PssInternalException {
		m_connectTimeOut = setConnectTimeOut;
	}

	/**
	 * Set product alias.
	 * 
	 * @param aliasProductAndCode
	 *            alias product and code
	 *
	 * @throws PssInternalException
	 *             on error while set alias
	 */
	public void setProductAndCode(String aliasProductAndCode) throws PssInternalException {
		MainThread.verifyNotMainThread();
		setAlias("/product_n_code/" + aliasProductAndCode);
	}

	/**
	 * Set server alias.
	 * 
	 * @param serverName
	 *            server name
	 *
	 * @throws PssInternalException
	 *             on error while set alias
	 */
	public void setServer(String serverName) throws PssInternalException {
		MainThread.verifyNotMainThread();
		setAlias("/server_n_code/" + serverName + "/IN");
	}

	/**
	 * Set server id alias.
	 * 
	 * @param serverId
	 *            server id
	 *
	 * @throws PssInternalException
	 *             on error while set alias
	 */
	public void setServerId(int serverId) throws PssInternalException {
		setAlias("/server_id/" + serverId);
	}

	/**
	 * Set alias.
	 * 
	 * @param alias
	 *            alias
	 *
	 * @throws PssInternalException
	 *             on error while set alias
	 */
	public void setAlias(String alias) throws PssInternalException {
		// The printable alias is rebuilt from scratch on every call; each helper below appends
		// only when its marker appears in the alias.
		m_alias = alias;
		m_printableAlias = "";
		setPrintableProductAlias();
		setPrintableServerAlias();
		setPrintableProxyAlias();
	}

	private void setPrintableProductAlias() {
		if (m_alias.indexOf("/product_n_code/") != -1) {
			UiMessageConstants constants = new UiMessageConstants();
			// Expects the text after the marker to hold a product and a code separated by "/";
			// without a slash, substring throws.
			String aliasProductAndCode =
				m_alias.substring(
					m_alias.indexOf("/product_n_code/")
						+ "/product_n_code/".length());

			int slashIndex = aliasProductAndCode.indexOf("/");
			m_printableAlias =
				m_printableAlias
					+ constants.getConstant(aliasProductAndCode.substring(0, slashIndex))
					+ " "
					+ constants.getConstant(aliasProductAndCode.substring(slashIndex + 1, aliasProductAndCode.length()));
		}
	}

	private void setPrintableServerAlias() throws PssInternalException {
		if (m_alias.indexOf("/server_n_code/") != -1) {
			String aliasServer = m_alias.substring(m_alias.indexOf("/server_n_code/")
							+ "/server_n_code/".length());
			// The alias built by setServer always ends in "/IN", so the server name is everything
			// before it.
			int slashIndex = aliasServer.indexOf("/IN");
			String serverName = aliasServer.substring(0, slashIndex);

			MainThread.verifyNotMainThread();
			// Loading the server here also fills m_server, which doTest later needs to mark the
			// listener down on connect errors.
			m_server = DbServer.loadByProxyAndName(DbProxy.loadFirst(), serverName, false, true);

			m_printableAlias = m_printableAlias + m_server.getName();
		}

		// If used with server id create the printable server alias from server id
		if (m_alias.indexOf("/server_id/") != -1) {
			String aliasId = m_alias.substring(m_alias.indexOf("/server_id/") + "/server_id/".length());
			// The text after the marker must be a plain integer, or parseInt throws.
			m_server = DbServer.loadById(Integer.parseInt(aliasId), true);

			m_printableAlias = m_printableAlias + m_server.getName();
		}

	}

	private void setPrintableProxyAlias() {
		if (m_alias.indexOf("/proxy/") != -1) {
			String aliasProxy = m_alias.substring(m_alias.indexOf("/proxy/") + "/proxy/".length());
			int slashIndex = aliasProxy.indexOf("/");
			// Requires a "/" after the proxy name; without one, substring throws.
			m_printableAlias = m_printableAlias + " on proxy " + aliasProxy.substring(0, slashIndex);
		}
	}
}
