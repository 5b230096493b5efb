/*
 * Shares one listener and one warehouse process across the class, both working on a temporary copy
 * of the installed root. The warehouse runs StartWarehouse in a child JVM, and setup waits until
 * its port file exists before any test runs. Each identifier request is built as dialogs-request,
 * query and meta-data elements and sent to the DialogsIdMain service, and the names are read from
 * one column of the first rowset. Teardown ends the warehouse before stopping the listener.
 */
package com.sydalia.infra.dialogs.identifiers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.applications.HandlerApplicationsSimple;
import com.sydalia.pw.manager.StartWarehouse;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-identifiers service of the focal point's listener lists the identifiers of an entity that
 * a dialog's initialization file names, read from the warehouse through its focal point (both
 * started by their mains, on a copy of the installed root).
 */
class DialogsIdMainTest {

	@TempDir
	static Path root;
	static RunningListener listener;
	static Process warehouse;

	@BeforeAll
	static void startTheListenerAndTheWarehouse() throws Exception {
		listener = new RunningListener(root);
		// Same java and class path as the tests, started in the temporary root with I3_ROOT_FOLDER
		// set to ".", so it shares the listener's root.
		warehouse = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), StartWarehouse.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("warehouse.out").toFile()).start();
		// The port file appears once the warehouse is up; the loop fails if the process has died
		// or after 600 tries of 100 ms, about 60 seconds.
		for (int tries = 0; !Files.exists(root.resolve("infra/listener/etc/port_PW.xml")); tries++) {
			assertTrue(warehouse.isAlive() && tries < 600, "warehouse did not start");
			Thread.sleep(100);
		}
	}

	@AfterAll
	static void stopThem() throws Exception {
		// waitFor makes sure the warehouse process has ended before the listener is stopped.
		warehouse.destroy();
		warehouse.waitFor();
		listener.stop();
	}

	private static Element ask(String source, String entity, String filter) throws Exception {
		// The proxy alias defaults to main for the identifier tests.
		return ask(source, entity, filter, "main");
	}

	private static Element ask(String source, String entity, String filter, String proxyAlias) throws Exception {
		Element metaData = new Element("meta-data");
		metaData.addContent(new Element("source").setText(source));
		metaData.addContent(new Element("entity").setText(entity));
		// With a null filter no filter element is sent, and every identifier is listed, as in the
		// first assertion.
		if (filter != null)
			metaData.addContent(new Element("filter").setText(filter));
		metaData.addContent(new Element("proxy_alias").setText(proxyAlias));
		Element request = new Element("dialogs-request").addContent(new Element("query").addContent(metaData));
		ClientData answer = new ClientRequestor(DialogsIdMain.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(request)));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement();
	}

	/**
	 * Only the first rowset inside rowsets is read, in the order the service returned it.
	 */
	private static List<String> identifiers(Element answer, String column) {
		List<String> names = new ArrayList<String>();
		for (Object row : answer.getChild("rowsets").getChild("rowset").getChildren("row"))
			names.add(((Element) row).getChildText(column));
		return names;
	}

	@Test
	void listsTheIdentifiersThatMatchTheFilter() throws Exception {
		assertEquals("[app-host, db-host, localhost]", identifiers(ask("JE", "server", null), "INSM_NAME").toString());
		// The trailing star matches names that begin with db, so only db-host is left.
		assertEquals("[db-host]", identifiers(ask("JE", "server", "db*"), "INSM_NAME").toString());
		assertEquals("[Production]", identifiers(ask("JE", "environment", "*o*"), "INEN_NAME").toString());
		// an alias that names no proxy asks every proxy that monitors the technology
		assertEquals("[Production]", identifiers(ask("JE", "environment", "*o*", "All"), "INEN_NAME").toString());
	}

	/** The locations screen's rules (in-applications-simple get-location-rules-filtered) read the technology's access file too. */
	@Test
	void listsTheRulesOfALocation() throws Exception {
		Element request = new Element("request").setAttribute("id", "1").setAttribute("type", "get-location-rules-filtered");
		// The filter here is plain "db" with no star, yet it is expected to match db-host.
		for (String[] child : new String[][] {{"technology-code", "JE"}, {"entity-id", "server"}, {"PROXY", "main"}, {"filter", "db"}})
			request.addContent(new Element(child[0]).setText(child[1]));
		Element rowset = new ClientRequestor(HandlerApplicationsSimple.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new Document(new Element("requests").addContent(request)))).getReturnedXml().getRootElement()
				.getChild("response").getChild("rowset");
		assertEquals(1, rowset.getChildren("row").size());
		assertEquals("db-host", rowset.getChild("row").getChildText("RULE"));
	}

	@Test
	void answersASourceThatNoInitializationFileNamesWithAnError() throws Exception {
		// Source XX names no initialization file, so the answer holds an error element instead of
		// rowsets.
		assertEquals("11090", ask("XX", "server", null).getChild("error").getChildText("code"));
	}
}
