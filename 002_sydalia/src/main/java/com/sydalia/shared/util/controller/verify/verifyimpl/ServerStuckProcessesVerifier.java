/*
 * Checks one server for stuck processes and mirrors the result onto every agent of that server.
 * setServer must be called before doTest, which records the server name and runs
 * verifyServerProcesses. That method asks StuckProcesses for an error message and then updates
 * each agent's IVP messages. When there is an error, it adds a copy under code 11102 unless one
 * exists; when there is none, it removes the first such message. An agent is rewritten only when
 * its list changed. An error is finally thrown as an InfraException, so doTest returns true only
 * when nothing is stuck.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.agents.core.StuckProcesses;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.Iterator;

/**
* ServerStuckProcessesVerifier - Verify if processes are stuck an inactive agent.
*
*
*/
public class ServerStuckProcessesVerifier extends AbstractVerifier {

	private DbServer m_server;

	/**
	 * Set the server.
	 * @param dbServer - the server to verify
	 */
	public void setServer(DbServer dbServer) {
		m_server = dbServer;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		status.put("SERVER", m_server.getName());
		verifyServerProcesses();
		return true;
	}

	/**
	 * Verify processes on an active agent.
	 * @throws PssInternalException on error
	 */
	public void verifyServerProcesses() throws PssInternalException {
		StuckProcesses processes = new StuckProcesses(m_server);
		UiMessage error = processes.check(true);
		// The agents are updated before the throw so their messages reflect the latest check even
		// when it fails.
		updateAgentsIvpMessage(error);
		if (error != null) {
			throw new InfraException(error);
		}
	}

	private void updateAgentsIvpMessage(UiMessage error) throws PssInternalException {
		Agents allServerAgents = getAllServerAgents();
		for (AgentWithStatus agent : allServerAgents.getList()) {
			boolean updated = false;
			UiMessages messages = agent.getIvpErrorsAsMessages();
			if (error != null) {
				updated = addIvpMessage(messages, error);
			} else {
				updated = removeIvpMessage(messages);
			}
			if (updated) {
				// Agents whose message list did not change are skipped, so a repeated identical
				// result causes no delete-and-insert.
				updateAgent(agent, messages);
			}
		}
	}

	private boolean removeIvpMessage(UiMessages messages) {
		Iterator<UiMessage> messagesIterator = messages.getMessages().iterator();
		while (messagesIterator.hasNext()){
			UiMessage message = messagesIterator.next();
			if (message.getCode() == 11102) {
				// Only the first message with this code is removed; the method returns at once.
				messagesIterator.remove();
				return true;
			}	
		}
		return false;
	}

	private boolean addIvpMessage(UiMessages messages, UiMessage error) throws PssInternalException {

		// The check keeps at most one such message per agent from this method, so repeated failing
		// runs neither stack duplicates nor rewrite the agent.
		if (messages.containCode(11102)) {
			return false;
		}
		// The error is cloned so that changing its code and dropping the processes parameter
		// leaves the error thrown to the caller untouched.
		UiMessage message = error.deepClone();
		message.getParameters().removeParameter("processes");
		message.setCode(11102);
		messages.add(message);
		return true;
	}

	private void updateAgent(AgentWithStatus agent, UiMessages messages) throws PssInternalException {
		// The stored IVP entries are deleted and the whole edited list is inserted again,
		// replacing rather than appending.
		agent.deleteIvp();
		agent.insertIvp(messages);
	}

	private Agents getAllServerAgents() throws PssInternalException {
		return CachedAgents.getAllAgentsWithoutTemplate().filterByServer(m_server.getId());
	}


}
