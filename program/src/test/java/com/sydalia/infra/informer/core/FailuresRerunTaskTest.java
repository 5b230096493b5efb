package com.sydalia.infra.informer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The informer's failures rerun, run by the focal point's scheduler (product IN) as its registry
 * configures it: a failure whose destination installation is gone is deleted, one whose
 * destination is there is queued again and stamped with a new rerun time.
 */
class FailuresRerunTaskTest {

	private static String failures() throws Exception {
		StringBuilder rows = new StringBuilder();
		for (Object row : I3DbQuery.runAndCheck("getFailuresIndications", FailuresDbAccess.QUERIES_FILE).getChild("rowset").getChildren("row")) {
			Element failure = (Element) row;
			rows.append(failure.getChildText("DST_INSTALLATION_ID")).append(failure.getChildText("CREATE_TIME")
					.equals(failure.getChildText("LAST_RERUN_TIME")) ? " waiting " : " rerun ");
		}
		return rows.toString().trim();
	}

	/**
	 * Records two failures (after one stored without a proxy id, when an argument is given), starts the scheduler and prints
	 * the failures once the task reran 2 and deleted 999, in a JVM of its own working in the root.
	 */
	public static void main(String[] arguments) throws Exception {
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		for (String installation : arguments.length > 0 ? new String[] {"998", "2", "999"} : new String[] {"2", "999"}) {
			AgentProperties source = new AgentProperties(null, "JE", "INBA", null, "app-host", null, "shop-jvm", "JE", null, null, null, "1");
			AgentProperties destination = new AgentProperties(installation, "IN", "MN", "3", "localhost", null, null, null, null, null, null, "1");
			Parameters failure = new FailuresRerunParameters(source, destination, "UNINSTALL", new Element("instance-id").setText("2"),
					"in-alerts-settings-instance-notification").getParameters(true);
			if (installation.equals("998")) {
				failure.setParameter("PROXY_ID", "NULL");
			}
			I3DbQuery.runAndCheck("InsertFailureIndication", FailuresDbAccess.QUERIES_FILE, failure);
		}
		System.out.println(failures());
		Thread.sleep(1100);
		SchedulerManager.startScheduler("IN");
		String rows = failures();
		// the pass reruns 2 before it deletes 999, which it reads after 2
		for (int tries = 0; tries < 300 && (!rows.endsWith("2 rerun") || rows.contains("999")); tries++) {
			Thread.sleep(100);
			rows = failures();
		}
		System.out.println(rows);
		System.exit(0);
	}

	@Test
	void theSchedulerDeletesTheFailuresOfMissingAgentsAndRerunsTheOthers(@TempDir Path root) throws Exception {
		// no listener answers the rerun: the port that another run may have left a listener on is not used
		InstalledRoot.copy(root, InstalledRoot.freePort());
		assertEquals("2 waiting 999 waiting\n2 rerun", InstalledRoot.run(root, getClass()));
	}

	@Test
	void aFailureStoredWithoutAProxyIdDoesNotStopThePass(@TempDir Path root) throws Exception {
		InstalledRoot.copy(root, InstalledRoot.freePort());
		String output = InstalledRoot.run(root, getClass(), "without-proxy");
		assertEquals("998 waiting 2 rerun", output.substring(output.lastIndexOf('\n') + 1));
	}
}
