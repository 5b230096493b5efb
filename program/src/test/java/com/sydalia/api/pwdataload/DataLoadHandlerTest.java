package com.sydalia.api.pwdataload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.pw.common.Predicate;
import com.sydalia.pw.loader.SimpleLoadRequest;
import com.sydalia.shared.dbms.jobHistory.PersistentJobGroup;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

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
		RunningListener focalPoint = new RunningListener(root, I3FocalPointMain.class);
		try {
			Path hash = root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml");
			for (int tries = 0; !Files.exists(hash); tries++) {
				assertTrue(tries < 900, "the focal point did not finish its start");
				Thread.sleep(100);
			}
			Path in = root.resolve("products/i3fp/apiretriever/focalpoint/data-load");
			arrive(in, "cpu_1", "PS_STATS_S", "2192020-01-02 03:10:00,111,1599.50,", "2192020-01-02 03:10:00,112,1541.00,");
			arrive(in, "cpu_2", "PS_NO_SUCH_TABLE", "2192020-01-02 03:10:00,113,1577.00,");

			SimpleLoadRequest load = new SimpleLoadRequest(null, 1, "JE", "localhost", "shop", null);
			load.addRequest(new ArrayList<Predicate>(), new PersistentJobGroup(3, 1, new Timestamp(System.currentTimeMillis())));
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
