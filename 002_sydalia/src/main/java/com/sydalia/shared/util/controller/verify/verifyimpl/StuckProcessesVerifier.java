package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.HashMap;

/**
 * Stuck processes verifier.
 *
 *
 */
public class StuckProcessesVerifier extends AbstractVerifier {

	/** {@inheritDoc} */
	@Override
	public void init(Conf configuration) throws Exception {
		super.init(configuration);
	}

	private HashMap<Integer, Verifier> m_verifiers = new HashMap<Integer, Verifier>();

	/** {@inheritDoc} */
	@Override
	public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
		boolean result = true;
		// Servers are checked in order and the loop stops at the first failure; with no server ids
		// the result is true.
		for (Integer serverId : taskParameters.getServersIds()) {
			result = result && getVerifier(serverId).forceGetStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
		boolean result = true;
		for (Integer serverId : taskParameters.getServersIds()) {
			result = result && getVerifier(serverId).getStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {
		// Never used for the real result, since both status methods delegate to per-server
		// verifiers.
		return false;
	}

	/**
	 * Gets a verififer for a server.
	 * @param serverId Id of the server.
	 * @return verifier
	 * @throws PssInternalException if DB connection failed
	 */
	protected Verifier getVerifier(int serverId) throws PssInternalException {
		// One verifier is kept per server id and reused, so its cache settings and loaded server
		// persist across calls.
		Verifier verifier = m_verifiers.get(Integer.valueOf(serverId));
		if (verifier == null) {
			verifier = createNewVerifier(serverId);
			m_verifiers.put(Integer.valueOf(serverId), verifier);
		}
		return verifier;
	}

	/**
	 * Creates new verifier for a server.
	 * @param serverId id of the server.
	 * @return verifier
	 * @throws PssInternalException if connection to DB failed.
	 */
	protected Verifier createNewVerifier(int serverId) throws PssInternalException {

		ServerStuckProcessesVerifier verifier = new ServerStuckProcessesVerifier();
		// Each per-server verifier copies this verifier's cache settings.
		verifier.setCacheSettings(this);
		verifier.setServer(DbServer.loadById(serverId, true));

		return verifier;
	}

}
