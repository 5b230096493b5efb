package com.sydalia.infra.agents.core.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The full start's agents status task samples each server's agents through the server's listener
 * (in-server-agents-status): an agent whose sentry indication the server holds is started, the
 * others are stopped.
 */
class ServerAgentsTest {

	/** Samples the agents of the focal point's server as the status task does, from the root it works in. */
	public static class Sample {
		public static void main(String[] args) throws Exception {
			Logger.init();
			Agents agents = new Agents();
			agents.loadAll(false, true);
			// All agents go to the first agent's server, as the seed holds them on one server.
			ServerAgents server = new ServerAgents(agents.getList().getFirst().getServer());
			for (AgentWithStatus agent : agents.getList()) {
				server.add(agent);
			}
			server.run();
			// The statuses are read only once every sample has completed; earlier, they could
			// still be unset.
			server.waitUntilCompleted(true);
			System.out.println(agents.getAgent("1", true).getStatus().getAgentStatus().getCode() + " "
					+ agents.getAgent("2", true).getStatus().getAgentStatus().getCode());
			System.exit(0);
		}
	}

	@Test
	void statusOfEachAgentComesFromItsServer(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Written before the sample runs, so the server holds this indication and its agent
			// counts as started.
			Files.write(root.resolve("infra/sentry/agents/IN_FP.xml"), "<indication-file/>".getBytes());
			String output = InstalledRoot.run(root, Sample.class);
			// Only the last line of the process's output holds the statuses; agent 1 is expected
			// started and agent 2 stopped.
			assertEquals("START STOP", output.substring(output.lastIndexOf('\n') + 1));
		} finally {
			listener.stop();
		}
	}
}
