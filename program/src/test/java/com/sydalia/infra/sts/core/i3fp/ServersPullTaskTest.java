package com.sydalia.infra.sts.core.i3fp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.sts.StsPull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's general pull, in a JVM working in the installed root as the warehouse focal
 * point does: it pulls from the servers that hold live instances (localhost holds a deleted one).
 */
class ServersPullTaskTest {

	/**
	 * This runs in a JVM of its own started by InstalledRoot.run, and the sorted server names are
	 * its last output line. System.exit ends that JVM even if threads started by the pull are
	 * still running.
	 */
	public static void main(String[] arguments) throws Exception {
		CommunicationForI3FP.inI3FP = true;
		Logger.init();
		StsPull.pullGeneralFromAllServers();
		// The TreeSet sorts the names, so the line can be compared as one fixed string.
		System.out.println(new TreeSet<String>(ServersPullTask.getInstanceGeneral().getServers().keySet()));
		System.exit(0);
	}

	@Test
	void pullsFromTheServersOfTheLiveInstances(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// gone-jvm is a deleted instance on localhost's server 3, so localhost must be left
			// out of the pull.
			Files.write(root.resolve("products/dbms/db/i3.script"), Arrays.asList("INSERT INTO IN_INSTANCES VALUES(98,98,1,'gone-jvm','JE',3,'Tomcat','T',NULL,NULL,NULL,'T','T',20,'','','','')"),
					StandardOpenOption.APPEND);
			String out = InstalledRoot.run(root, getClass());
			// Only the last output line is compared, so any logging printed before it does not
			// matter.
			assertEquals("[app-host, db-host]", out.substring(out.lastIndexOf('\n') + 1));
		} finally {
			// The listener is stopped even when the run fails, so its port and root are released.
			listener.stop();
		}
	}
}
