package com.sydalia.api.pwdataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.loader.SimpleLoadRequest;
import com.sydalia.pw.scheduler.RunScheduler;
import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.dbms.jobHistory.JobHistory;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;
import com.sydalia.shared.loader.productRequestor.PWProductRequestor;
import com.sydalia.shared.loader.productRequestor.ProductRequestor;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The focal point's full start serves in-data-load, where the warehouse scheduler sends the load
 * requests of alarms 3, 41 and 35 when the registry routes them to the infrastructure focal point:
 * the files that arrived are loaded into the warehouse, and one naming a table that the warehouse
 * lacks is kept, with its retry count, for the next request. The answer starts with '1', which the
 * sender (PWProductRequestor) reads as a direct load: it has no rowsets to load and sends no
 * files-loaded notice.
 */
class DataLoadHandlerTest {

	@Test
	void loadsTheArrivedFilesAndKeepsAFailedOneForARetry(@TempDir Path root) throws Exception {
		// made on the installed root, before the listener's copy: a job group opens this JVM's "pw" pool
		InstalledRoot.use();
		PersistentJobGroup jobGroup = new PersistentJobGroup(3, 1, new Timestamp(System.currentTimeMillis()));
		RunningListener focalPoint = startedFocalPoint(root);
		try {
			Path in = root.resolve("products/i3fp/apiretriever/focalpoint/data-load");
			arrive(in, "cpu_1", "PS_STATS_S", "2192020-01-02 03:10:00,111,1599.50,", "2192020-01-02 03:10:00,112,1541.00,");
			arrive(in, "cpu_2", "PS_NO_SUCH_TABLE", "2192020-01-02 03:10:00,113,1577.00,");

			SimpleLoadRequest load = new SimpleLoadRequest(null, 1, "JE", "localhost", "shop", null);
			load.addRequest(new ArrayList<Predicate>(), jobGroup);
			assertEquals('1', requestor(focalPoint, root, "in-data-load").sendAndReceive(new ClientData(new Document(load.getQueries())))
					.getReturnedInputStream().read());
			assertFalse(Files.exists(in.resolve("cpu_1.tok")));
			assertTrue(Files.exists(in.resolve("cpu_2.xml")));
			assertEquals("1", new String(Files.readAllBytes(in.resolve("cpu_2.state")), StandardCharsets.UTF_8));

			QueriesBuilder loaded = new QueriesBuilder("pw", true);
			loaded.addFreeQuery("rows", "select PS_SERVER_ID, PS_CPU_PCT from PS_STATS_S where PS_TIMESTAMP > '2020-01-02 03:05:00' order by 1", null);
			List<String> rows = new ArrayList<String>();
			for (Object row : send(focalPoint, root, QueriesBuilder.RETRIEVER_MESSAGE_CODE, loaded.toDocument()).getChild("rowset").getChildren("row")) {
				rows.add(((Element) row).getChildText("PS_SERVER_ID") + ":" + ((Element) row).getChildText("PS_CPU_PCT"));
			}
			assertEquals("[1:99.50, 2:41.00]", rows.toString());
		} finally {
			focalPoint.stop();
		}
	}

	/**
	 * The warehouse scheduler, started as the warehouse focal point (StartWarehouse) starts it, runs
	 * the load alarm (event 3, SchedulerImplementation, every two seconds here) on the JE instances;
	 * the registry routes it to the infrastructure focal point, so its sender (PWProductRequestor)
	 * asks the load of the product's statistics tables (the shipped DDML's JE table) at
	 * in-data-load, which loads the files that arrived. A product without statistics tables stops
	 * the sender before sending.
	 */
	@Test
	void theWarehouseSchedulersLoadAlarmAsksTheLoadOfTheProductsTables(@TempDir Path root) throws Exception {
		RunningListener focalPoint = startedFocalPoint(root, script -> script.replace("'MINUTES',30,'LOAD'", "'SECONDS',2,'LOAD'"));
		Process scheduler = null;
		try {
			Path in = root.resolve("products/i3fp/apiretriever/focalpoint/data-load");
			Files.write(in.resolve("jecs_1.xml"), ("<rowset object=\"PW_JECS_COUNTERS_STAT_T\" name=\"jecs_1.tok\"><columns>"
					+ "<column>JECS_PWHG_ID</column><column>JECS_PWII_INSTANCE_ID</column><column>JECS_TIMESTAMP</column>"
					+ "<column>JECS_RECIEVED_TIMESTAMP</column><column>JECS_COUNTER_SUM</column></columns>"
					+ "<row>110,111,2192020-01-02 03:15:00,2192020-01-02 03:15:00,1512.50,</row>"
					+ "<row>110,111,2192020-01-02 03:30:00,2192020-01-02 03:30:00,147.25,</row></rowset>").getBytes(StandardCharsets.UTF_8));
			Files.createFile(in.resolve("jecs_1.tok"));

			scheduler = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
					System.getProperty("java.class.path"), DataLoadHandlerTest.class.getName(), "scheduler").directory(root.toFile())
					.redirectErrorStream(true).redirectOutput(root.resolve("scheduler.out").toFile()).start();
			QueriesBuilder loaded = new QueriesBuilder("pw", true);
			loaded.addFreeQuery("rows", "select sum(JECS_COUNTER_SUM) TOTAL from PW_JECS_COUNTERS_STAT_T where JECS_PWII_INSTANCE_ID = 1", null);
			for (int tries = 0; !"19.75".equals(send(focalPoint, root, QueriesBuilder.RETRIEVER_MESSAGE_CODE, loaded.toDocument())
					.getChild("rowset").getChild("row").getChildText("TOTAL")); tries++) {
				assertTrue(scheduler.isAlive() && tries < 900, "the scheduler's load did not arrive");
				Thread.sleep(100);
			}
			assertFalse(Files.exists(in.resolve("jecs_1.tok")));

			assertEquals("LOAD " + JobHistory.FL + " Tables list is empty" + System.lineSeparator() + "false",
					InstalledRoot.run(root, DataLoadHandlerTest.class, "XX"));
			// the direct load that the focal point answers ends ok
			assertTrue(InstalledRoot.run(root, DataLoadHandlerTest.class, "JE").endsWith("true"));
		} finally {
			if (scheduler != null) {
				scheduler.destroy();
				scheduler.waitFor();
			}
			focalPoint.stop();
		}
	}

	/**
	 * With "scheduler", starts the warehouse scheduler as StartWarehouse does; else sends the load of
	 * the given product's instance 1 as the scheduler's load task does, then prints its job history
	 * and whether it ended ok.
	 */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("scheduler")) {
			com.sydalia.api.sharedutil.utilities.Logger.init("pw.controller");
			new RunScheduler("PW").start();
			return;
		}
		PersistentJobGroup jobGroup = new PersistentJobGroup(3, 1, new Timestamp(System.currentTimeMillis()));
		ProductRequestor requestor = PWProductRequestor.productRequestorFactory(1, "1", args[0], "JE", "localhost", "shop", 3, "LOAD", jobGroup, -1, true);
		requestor.runTask();
		ResultSet rs = ConnectionManager.getInstance().getConnection("pw").createStatement().executeQuery(
				"select PWJH_SUB_PROCESS, PWJH_STATUS, PWJH_ERROR_MESSAGE from PW_PWJH_JOB_HISTORY");
		while (rs.next())
			System.out.println(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		System.out.println(requestor.isAllEndedOk());
		System.out.flush();
		System.exit(0);
	}

	/** The focal point's full start on a copy of the root, once it has finished its start. */
	private static RunningListener startedFocalPoint(Path root) throws Exception {
		return startedFocalPoint(root, UnaryOperator.identity());
	}

	/** The same, the copy's database script changed by the given function first. */
	private static RunningListener startedFocalPoint(Path root, UnaryOperator<String> database) throws Exception {
		RunningListener focalPoint = new RunningListener(root, I3FocalPointMain.class, database);
		Path hash = root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml");
		for (int tries = 0; !Files.exists(hash); tries++) {
			assertTrue(tries < 900, "the focal point did not finish its start");
			Thread.sleep(100);
		}
		return focalPoint;
	}

	/** A product's data file for the table, with its signal file; each row holds encoded values. */
	private static void arrive(Path folder, String name, String table, String... rows) throws Exception {
		StringBuilder data = new StringBuilder("<rowset object=\"" + table + "\" name=\"" + name + ".tok\"><columns>"
				+ "<column>PS_TIMESTAMP</column><column>PS_SERVER_ID</column><column>PS_CPU_PCT</column></columns>");
		for (String row : rows) {
			data.append("<row>").append(row).append("</row>");
		}
		Files.write(folder.resolve(name + ".xml"), data.append("</rowset>").toString().getBytes(StandardCharsets.UTF_8));
		Files.createFile(folder.resolve(name + ".tok"));
	}

	private static Element send(RunningListener focalPoint, Path root, String service, Document request) throws Exception {
		return new SAXBuilder().build(requestor(focalPoint, root, service).sendAndReceive(new ClientData(request)).getReturnedInputStream()).getRootElement();
	}

	private static ClientRequestor requestor(RunningListener focalPoint, Path root, String service) throws Exception {
		ClientRequestor requestor = new ClientRequestor(service, "localhost", focalPoint.port);
		requestor.setEncryptionFolder(root.resolve("infra/listener/etc/crypt").toString());
		return requestor;
	}
}
