/*
 * Runs in two JVMs. The test starts a listener on a temporary root and checks that the processes
 * category is missing. It then launches this class's main in a child JVM with the root as working
 * folder, and main writes a failed job into the warehouse tables, starts the IN scheduler and
 * waits until IN_DASHBOARD_PROCESSES has rows. After the child exits, the test asks the dashboard
 * for the category again and checks the listed process.
 */
package com.sydalia.infra.dashboard.core.processes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.dashboard.HandlerDashboardStreaming;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.scheduler.SchedulerManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The infra dashboard's processes: the main's IN scheduler (registry scheduler/products/IN) runs
 * ProcessesUpdateCache, which asks each proxy's warehouse for its processes (select_process_dashboard)
 * and caches them; the dashboard then lists a process whose last job failed on an instance.
 */
class ProcessesUpdateCacheTest {

	/**
	 * Sends one free query to the focal point of the proxy aliased main and counts the rows in its
	 * rowset.
	 */
	private static int rows(String query) throws Exception {
		QueriesBuilder builder = new QueriesBuilder("main", true);
		builder.addFreeQuery("q", query, null);
		return builder.sendRequestToFocal().getRootElement().getChild("rowset").getChildren("row").size();
	}

	/** The warehouse's last job of process 3 fails on shop-jvm; then the main's scheduler runs, as on the focal point. */
	public static void main(String[] arguments) throws Exception {
		QueriesBuilder jobs = new QueriesBuilder("main", true);
		// The job group row carries process id 3, the first part of the expected key 3_2.
		jobs.addFreeQuery("group", "insert into PW_PWJG_JOB_GROUP values (1, 3, '2026-12-01 00:00:00', '2026-12-01 00:01:00', 'FL')", null);
		jobs.addFreeQuery("history", "insert into PW_PWJH_JOB_HISTORY values (1, 1, 2, '2026-12-01 00:00:00', '2026-12-01 00:01:00', "
				+ "'PS_STATS_S', null, null, null, '1', 0, 'load failed', 1, null)", null);
		// Both inserts are sent in one request, before the scheduler starts, so the warehouse
		// already holds the failed job when the cache is first filled.
		jobs.sendRequestToFocal();
		// Set before the scheduler starts so that it runs in focal-point mode.
		CommunicationForI3FP.inI3FP = true;
		SchedulerManager.startScheduler("IN");
		// Polls at most 300 times at 100 ms, about 30 seconds, for the cached rows to appear.
		for (int tries = 0; tries < 300 && rows("select * from IN_DASHBOARD_PROCESSES") == 0; tries++) {
			Thread.sleep(100);
		}
		// Exiting ends the JVM regardless of any threads the scheduler started, and status 0 is
		// what the test's waitFor expects.
		System.exit(0);
	}

	private static Element details(String session) throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "dashboard-get-details");
		for (String[] child : new String[][] {{"login-user-id", "1"}, {"session-id", session}, {"application-id", "-1"},
				{"report-stopped-agents", "N"}, {"report-no-load", "N"}, {"category", "JE - Processes"}}) {
			request.addContent(new Element(child[0]).setText(child[1]));
		}
		ClientData answer = new ClientRequestor(HandlerDashboardStreaming.SERVICE_ID, "/main")
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request))));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("response");
	}

	@Test
	void listsTheFailedProcessOfAnInstanceOnceTheSchedulerCachedIt(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Before the scheduler has run, nothing is cached, so the category is unknown to the
			// dashboard.
			assertTrue(details("before").getChild("error").getChildText("description").contains("category not found JE - Processes"));

			// The child uses the same java and class path with I3_ROOT_FOLDER set to ".", and runs
			// in the temporary root, so it works on the listener's copy of the installed root.
			Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), getClass().getName()).directory(root.toFile()).redirectErrorStream(true)
					.redirectOutput(root.resolve("main.out").toFile()).start();
			// On a non-zero exit, the child's combined output is shown as the failure message.
			assertEquals(0, main.waitFor(), new String(Files.readAllBytes(root.resolve("main.out")), StandardCharsets.UTF_8));

			// Only the first row of the rowset is checked.
			Element process = details("after").getChild("rowset").getChild("row");
			assertEquals("The process failed", process.getChildText("problem"));
			assertEquals("Process Load of JE instance shop-jvm on server app-host", process.getChildText("description"));
			assertEquals("3_2", process.getChildText("key"));
		} finally {
			listener.stop();
		}
	}
}
