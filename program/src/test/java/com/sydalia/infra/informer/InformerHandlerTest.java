/*
 * Drives an uninstall notice through InformerRequestor to a RunningListener started on a temporary
 * root: once with an instance id, which must go through, and once without one, which must fail
 * with the listener's message.
 */
package com.sydalia.infra.informer;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An instance's uninstall, told to the informer of a running listener, reaches the agents that the
 * informer registration names (the main's alerts settings), and their failure comes back.
 */
class InformerHandlerTest {

	private static void inform(String instanceId) throws Exception {
		InformerParameters parameters = new InformerParameters("JE", "INBA", "JE", "shop-jvm", "app-host", null, 1, "UNINSTALL");
		// The assertThrows below expects the remote failure to come back to this caller as an
		// exception, which these two settings ask for.
		parameters.setSynchronized(true);
		parameters.setSuppressError(false);
		// With a null id no instance-id parameter is added at all, and that is the case the test
		// expects to fail.
		if (instanceId != null) parameters.addFreeParameter("instance-id", instanceId);
		InformerRequestor requestor = new InformerRequestor();
		requestor.addRequest(parameters);
		requestor.send();
	}

	@Test
	void anUninstallReachesTheMainsAlertsSettings(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			inform("2");
			Exception failure = assertThrows(PssInternalException.class, () -> inform(null));
			assertTrue(failure.getMessage().contains("Instance id for uninstall is null"), failure.getMessage());
		} finally {
			listener.stop();
		}
	}
}
