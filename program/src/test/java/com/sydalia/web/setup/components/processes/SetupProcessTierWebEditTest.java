package com.sydalia.web.setup.components.processes;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The edit of a web instance outside a cluster (news-site, an Apache server on app-host), with the
 * focal point's listener up, from a working folder that is not the installation root: its
 * settings load from the registry (the web server types from the root's collector install
 * settings), up to the check of its server's listener, on another machine.
 */
class SetupProcessTierWebEditTest {

	@Test
	void editLoadsTheInstanceSettingsFromTheRoot(@TempDir Path root) throws Exception {
		// The listener is rooted at the temporary folder, not the installation root. It is stopped
		// in the finally block, so a failed assertion still shuts it down.
		RunningListener listener = new RunningListener(root);
		try {
			Parameters parameters = new Parameters();
			parameters.setParameter("setup-process", "apptier-WW");
			parameters.setParameter("setup-mode", "edit");
			parameters.setParameter("detected-proxy-id", 1);
			parameters.setParameter("collector-server-machine-name", "app-host");
			parameters.setParameter("instance-name", "news-site");
			// The produce call must fail. Success would mean the check of the remote server's
			// listener was never reached.
			Throwable stop = assertThrows(PssInternalException.class, () -> SetupProcess.produce(parameters, null, 1, false));
			StringBuilder causes = new StringBuilder();
			// The whole cause chain is joined, because the entry's name may sit in a nested cause
			// rather than in the top message.
			for (; stop != null; stop = stop.getCause()) {
				causes.append(stop.getMessage()).append('\n');
			}
			// the registry's settings loaded, the collection stops at the instance's server, app-host, another machine
			assertTrue(causes.indexOf("EntryServerForceAdvanced") >= 0 && causes.indexOf("does not exist") < 0, causes.toString());
		} finally {
			listener.stop();
		}
	}
}
