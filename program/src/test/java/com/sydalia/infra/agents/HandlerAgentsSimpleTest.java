package com.sydalia.infra.agents;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.tasks.ProxyAgentsUpdater;
import com.sydalia.infra.agents.core.tasks.ServerAgents;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * After the agents status pass, the focal point sends the statuses to each proxy's listener
 * (in-agents-simple, update-agents-cache), which writes them into its cache of its agents; a
 * status of an agent that the proxy does not know fails the update.
 */
class HandlerAgentsSimpleTest {

	/** Samples the agents of the focal point's server, then updates proxy 1 as the status task does. */
	public static class SampleAndUpdateProxy {
		/**
		 * Runs in its own process on the installed root; it prints updated only if every step
		 * before it returns.
		 */
		public static void main(String[] args) throws Exception {
			Logger.init();
			Agents agents = new Agents();
			agents.loadAll(false, true);
			// Every agent is added to the first agent's server, as the seed holds them all on one
			// server.
			ServerAgents server = new ServerAgents(agents.getList().getFirst().getServer());
			ProxyAgentsUpdater updater = new ProxyAgentsUpdater(1);
			for (AgentWithStatus agent : agents.getList()) {
				server.add(agent);
				updater.addAgent(agent);
			}
			server.run();
			// The update is sent only after the sample has completed, so that it carries the
			// sampled statuses.
			server.waitUntilCompleted(true);
			updater.updateWorker();
			System.out.println("updated");
			// System.exit ends the process even if threads started by the run are still alive.
			System.exit(0);
		}
	}

	@Test
	void proxyCacheIsUpdatedWithKnownAgentsOnly(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// The indication file must exist before the sample runs, so that its agent is seen as
			// started.
			Files.write(root.resolve("infra/sentry/agents/IN_FP.xml"), "<indication-file/>".getBytes());
			assertTrue(InstalledRoot.run(root, SampleAndUpdateProxy.class).endsWith("updated"));

			// Agent key 99 is not among the proxy's agents, so the update must fail with an
			// exception naming it.
			Element unknown = new Element("response").addContent(new Element("AGENT_KEY").setText("99"))
					.addContent(new Element("STATUS").setText("START")).addContent(new Element("STATUS_TIME_LONG").setText("1"));
			Requestor requestor = new Requestor(HandlerAgentsSimple.SERVICE_ID, "localhost", listener.port);
			requestor.addRequest(ProxyAgentsUpdater.REQUEST_CODE, new Element("root").addContent(unknown));
			assertTrue(String.valueOf(assertThrows(PssInternalException.class, requestor::sendRequests).getMessage()).contains("99"));
		} finally {
			listener.stop();
		}
	}
}
