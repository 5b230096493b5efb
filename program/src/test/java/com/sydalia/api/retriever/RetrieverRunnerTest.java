/*
 * Runs the retriever end to end on the shipped settings. installSettings copies them to the
 * retriever config folder and the PW dictionary to the dictionary folder once before all tests,
 * and forgetFocalPoint clears the static configuration afterwards only if this class created it.
 * One test drives RequestsHandler, then replays the same flow manager by manager to read the SQL
 * that each query carries. Others run RetrieverRunner in a copied root, alone or against a started
 * focal point, call the handler through the api-env-retriever listener, and check what each cache
 * resolves.
 */
package com.sydalia.api.retriever;

import static com.sydalia.shared.util.requests.HandlerRequests.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.api.retriever.FocalPoint.FocalPointConfig;
import com.sydalia.api.retriever.execution.ExecutersCache;
import com.sydalia.api.retriever.execution.flow.FlowCache;
import com.sydalia.api.retriever.execution.flow.FlowCacheElement;
import com.sydalia.api.retriever.execution.pw.HSQLExecuter;
import com.sydalia.api.retriever.format.FormattersCache;
import com.sydalia.api.retriever.format.TopNFormatter;
import com.sydalia.api.retriever.manager.ManagerInterface;
import com.sydalia.api.retriever.query.QueryInfo;
import com.sydalia.api.retriever.query.ReqInfo;
import com.sydalia.api.retriever.standalone.RetrieverRunner;
import com.sydalia.api.retriever.translation.TranslatorsCache;
import com.sydalia.api.retriever.translation.pw.PWTranslator;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.util.dbms.InstalledRoot;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The retriever's jobs on the shipped settings (products/api/retriever of 002_sydalia), copied to
 * the retriever folder of the Focal Point configuration, with the warehouse tables of the installed
 * root's database.
 */
class RetrieverRunnerTest {

	/**
	 * The relative path is resolved against the working directory, so the tests need to run from a
	 * folder whose sibling is 002_sydalia.
	 */
	static final File SHIPPED = new File("../002_sydalia/src/main/products/api/retriever");

	/**
	 * A static temp folder, shared by every test of the class, that holds the fallback Focal Point
	 * configuration.
	 */
	@TempDir
	static File productDir;

	/**
	 * Set only when this class initialized FocalPointConfig, so that forgetFocalPoint leaves alone
	 * a configuration that an earlier test class set in the same JVM.
	 */
	static boolean focalPointInitializedHere;

	@BeforeAll
	static void installSettings() throws Exception {
		Logger.setJUNITMode();
		Logger.init();
		InstalledRoot.use();
		// An existing configuration is reused; only when none is set is an empty focalpoint
		// element written and loaded from productDir.
		if (FocalPointConfig.getConfig() == null) {
			File configDir = new File(productDir, "focalpoint" + File.separator + "config");
			configDir.mkdirs();
			Files.write(new File(configDir, "focalpoint-config.xml").toPath(), "<focalpoint/>".getBytes("UTF-8"));
			FocalPointConfig.initialize(productDir.getPath());
			focalPointInitializedHere = true;
		}
		copySettings(new File(RetrieverConfig.RETRIEVER_CONFIG_DIR).toPath());
		// The dictionary folder comes from the configuration initialized above; the shipped psai
		// dictionary is stored there under the name pw-dictionary.xml.
		File dictFolder = new File(FocalPointConfig.getConfig().getDictFolder());
		dictFolder.mkdirs();
		Files.copy(new File(SHIPPED, "dictionaries/pw/psai-pw-dictionary.xml").toPath(),
				new File(dictFolder, "pw-dictionary.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies each regular file under SHIPPED to the same relative path under target, creating
	 * parent folders and overwriting files already there; a folder with no files in it is not
	 * recreated.
	 */
	static void copySettings(Path target) throws Exception {
		// try-with-resources closes the walk stream, which holds directory handles open until it
		// is closed.
		try (Stream<Path> files = Files.walk(SHIPPED.toPath())) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// The relative part is passed as a string so that target resolves it;
				// SHIPPED/requests/cpu-request.xml goes to target/requests/cpu-request.xml.
				Path copy = target.resolve(SHIPPED.toPath().relativize(file).toString());
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/** Leaves no Focal Point configuration of this test's folder to the tests that follow. */
	@AfterAll
	static void forgetFocalPoint() throws Exception {
		if (focalPointInitializedHere) {
			// Clears the private static field m_focalPointConfig by reflection; getDeclaredField
			// throws NoSuchFieldException if FocalPointConfig names it otherwise.
			Field config = FocalPointConfig.class.getDeclaredField("m_focalPointConfig");
			config.setAccessible(true);
			config.set(null, null);
		}
	}

	/**
	 * Each call parses the file again into a new JDOM document, so a test can change its copy
	 * without affecting the other tests.
	 */
	static Document request(String name) throws Exception {
		return new SAXBuilder().build(new File(SHIPPED, "requests/" + name));
	}

	@Test
	void requestIsTranslatedToSqlAndRunOnTheWarehouse() throws Exception {
		Document response = new RequestsHandler().processRequest(request("cpu-request.xml"));
		Element rowset = response.getRootElement().getChild("rowset");
		assertEquals("cpu", rowset.getAttributeValue("id"));
		assertEquals("0", rowset.getChild("error").getChildText("code"));
		// web1 before the start time and db1 are left out; the highest CPU comes first
		assertEquals(2, rowset.getChildren("row").size());
		Element row = (Element) rowset.getChildren("row").get(0);
		assertEquals("web2", row.getChildText("SERVER"));
		assertEquals("62.25", row.getChildText("CPU"));
		// The second rowset answers the request's second query, the server list, which has three
		// rows.
		Element servers = (Element) response.getRootElement().getChildren("rowset").get(1);
		assertEquals(3, servers.getChildren("row").size());

		// the same flow, step by step, to see the statement that the executer ran
		FlowCacheElement flow = FlowCache.getInstance().getFlowElement("psai");
		ReqInfo req = flow.getRequestEntry().build(request("cpu-request.xml"), "psai");
		for (ManagerInterface manager : flow.getFlowManagers()) {
			manager.execute(req);
		}
		// The iterator gives the cpu query first and the server-name query second, the order that
		// the two statement asserts follow.
		Iterator<QueryInfo> queries = req.getAllQueriesIterator();
		QueryInfo query = queries.next();
		assertEquals("SELECT PS_TIMESTAMP DATESTAMP, PS_SERVERS_DIM.PS_SERVER_NAME SERVER, PS_CPU_PCT CPU"
				+ " FROM PS_STATS_S, PS_SERVERS_DIM"
				+ " WHERE PS_SERVERS_DIM.PS_SERVER_NAME in ('web1','web2')"
				+ " AND PS_TIMESTAMP >= {ts '2020-01-02 03:04:00'}"
				+ " AND PS_STATS_S.PS_SERVER_ID = PS_SERVERS_DIM.PS_SERVER_ID"
				+ " AND PS_SERVERS_DIM.PS_SERVER_NAME <> 'N/A' ORDER BY CPU DESC", query.getstrDataSourceFinalString());
		assertFalse(query.getIsError());
		// the dimension is joined once, and the LIKE wildcard of the settings is replaced
		assertEquals("SELECT PS_SERVERS_DIM.PS_SERVER_NAME SERVER FROM PS_STATS_S, PS_SERVERS_DIM"
				+ " WHERE PS_SERVERS_DIM.PS_SERVER_NAME like 'web%'"
				+ " AND PS_STATS_S.PS_SERVER_ID = PS_SERVERS_DIM.PS_SERVER_ID"
				+ " AND PS_SERVERS_DIM.PS_SERVER_NAME <> 'N/A'", queries.next().getstrDataSourceFinalString());
	}

	/** The README's run, in a copy of the root holding the settings: the response goes to output.txt. */
	@Test
	void runnerWritesTheResponseOfARequestFile(@TempDir Path root) throws Exception {
		// Works in a copy of the installed root, so output.txt and the copied settings stay out of
		// the shared root.
		InstalledRoot.copy(root);
		copySettings(root.resolve("products/api/retriever"));
		InstalledRoot.run(root, RetrieverRunner.class, "cpu-request.xml");
		String output = new String(Files.readAllBytes(root.resolve("products/api/retriever/output.txt")), "UTF-8");
		assertTrue(output.contains("<SERVER type=\"12\">web2</SERVER>"), output);
	}

	/** -l sends the request to api-env-retriever of the focal point's full start, which reads its own settings. */
	@Test
	void runnerSendsTheRequestToTheFullStart(@TempDir Path root) throws Exception {
		RunningListener focalPoint = new RunningListener(root, I3FocalPointMain.class);
		try {
			// Polls every 100 ms for the installation hash file, which the test takes as the end
			// of the focal point's start; 900 tries allow about 90 seconds.
			for (int tries = 0; !Files.exists(root.resolve("products/i3fp/registry/products/infrastructure/setup/installation-hash.xml")); tries++) {
				assertTrue(tries < 900, "the focal point did not finish its start");
				Thread.sleep(100);
			}
			copySettings(root.resolve("products/api/retriever"));
			InstalledRoot.run(root, RetrieverRunner.class, "cpu-request.xml", "-l");
			String output = new String(Files.readAllBytes(root.resolve("products/api/retriever/output.txt")), "UTF-8");
			assertTrue(output.contains("<CPU type=\"3\">62.25</CPU>") && output.contains("<SERVER type=\"12\">web1</SERVER>"), output);
		} finally {
			// Stops the focal point even when the run or an assert fails, so its process does not
			// outlive the test.
			focalPoint.stop();
		}
	}

	@Test
	void listenerGetsARowsetPerQueryOrAnErrorRowset() throws Exception {
		// Through the listener, the request still gives one rowset per query, two here.
		assertEquals(2, call(new RequestsHandler(), "api-env-retriever", request("cpu-request.xml")).getRootElement().getChildren("rowset").size());

		Document unknown = request("cpu-request.xml");
		// An unknown product gives a single rowset with id 1 and error code -1 in place of the
		// query rowsets.
		unknown.getRootElement().getChild("request").setAttribute("product", "xx");
		Element error = call(new RequestsHandler(), "api-env-retriever", unknown).getRootElement().getChild("rowset");
		assertEquals("1", error.getAttributeValue("id"));
		assertEquals("-1", error.getChild("error").getChildText("code"));
	}

	@Test
	void flowCacheFallsBackToTheApiFlow() throws Exception {
		// psxx has no flow of its own, and the three managers come from the api flow; main is then
		// run with no arguments and must not throw.
		assertEquals(3, FlowCache.getInstance().getFlowElement("psxx").getFlowManagers().size());
		FlowCache.main(new String[0]);
	}

	@Test
	void translatorsCacheFallsBackToTheApiTranslator() throws Exception {
		// psxx again falls back, here to the api product's PW translator.
		assertTrue(TranslatorsCache.getInstance().getTranslator("psxx", "PW") instanceof PWTranslator);
		TranslatorsCache.main(new String[0]);
	}

	@Test
	void executersCacheFindsTheDatasourceExecuter() throws Exception {
		assertTrue(ExecutersCache.getInstance().getExecuter("psai", "HSQL") instanceof HSQLExecuter);
		ExecutersCache.main(new String[0]);
	}

	@Test
	void formattersCacheIgnoresTheNameCase() throws Exception {
		// The lowercase-t name topN still resolves to TopNFormatter.
		assertTrue(FormattersCache.getInstance().getFormatter("psai", "topN") instanceof TopNFormatter);
		FormattersCache.main(new String[0]);
	}
}
