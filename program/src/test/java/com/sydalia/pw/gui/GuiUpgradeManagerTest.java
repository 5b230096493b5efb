/*
 * Starts one warehouse focal point process beside a listener in a temporary root shared by every
 * test in the class, then sends XML requests to several of its services and checks the replies.
 * The class setup blocks until the focal point has written its port file, so all tests run against
 * a focal point that is already up. Most requests go through the alias "/product_n_code/PW/FP";
 * the port test instead asks the listener by host and port, and the status test calls Manager.main
 * inside this JVM. Teardown ends the focal point process before it stops the listener.
 */
package com.sydalia.pw.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pw.manager.Manager;
import com.sydalia.pw.manager.StartWarehouse;
import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The warehouse upgrade GUI service (pw-gui-upgrade-retrieve), served by the warehouse focal
 * point (StartWarehouse's listener) beside the platform's listener in a copy of the installed root,
 * and reached through its installation's alias, as GuiUpgradeManager's main does.
 */
class GuiUpgradeManagerTest {

	@TempDir
	static Path root;
	static RunningListener listener;
	static Process warehouse;

	@BeforeAll
	static void startTheWarehouseFocalPoint() throws Exception {
		// The listener lives in the same root as the focal point process started next, and it is
		// the last thing stopped in teardown.
		listener = new RunningListener(root);
		// The child JVM reuses this JVM's java executable and class path and runs in root with
		// I3_ROOT_FOLDER "." so that root-relative paths resolve there; stdout and stderr both go
		// to warehouse.out.
		warehouse = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), StartWarehouse.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("warehouse.out").toFile()).start();
		// Polls every 100 ms, so 600 tries bound the wait to about 60 seconds; the assertion fails
		// at once if the process has already exited.
		for (int tries = 0; !Files.exists(root.resolve("infra/listener/etc/port_PW.xml")); tries++) {
			assertTrue(warehouse.isAlive() && tries < 600, "the warehouse focal point did not start");
			Thread.sleep(100);
		}
		// Waits a further second after the port file appears before any request is sent.
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopTheWarehouseFocalPoint() throws Exception {
		// waitFor after destroy makes sure the process has ended before the listener is stopped.
		warehouse.destroy();
		warehouse.waitFor();
		listener.stop();
	}

	/**
	 * Wraps the given user element into a GUI get_directory request with id 100; the element is
	 * pasted in as raw text, so it must be well-formed XML for the SAX parse to succeed.
	 */
	private static ClientData ask(String user) throws Exception {
		return new ClientRequestor("pw-gui-upgrade-retrieve", "/product_n_code/PW/FP").sendAndReceive(new ClientData(new SAXBuilder()
				.build(new StringReader("<root name=\"GUI\">" + user + "<request id=\"100\" desc=\"get_directory\">"
						+ "<predefined-request name=\"get_directory\"/></request></root>"))));
	}

	@Test
	void givesTheUpgradeDataFolderAndTheWarehouseHost() throws Exception {
		// Walks response/rowsets/rowset/row; if any of these is absent, getChild returns null and
		// the test fails with a NullPointerException rather than an assertion message.
		Element row = ask("<login-user-id>3</login-user-id>").getReturnedXml().getRootElement().getChild("response")
				.getChild("rowsets").getChild("rowset").getChild("row");
		assertEquals("products/pw/upgrade/data", row.getChildText("directory"));
		assertEquals("localhost", row.getChildText("host"));
	}

	@Test
	void failsTheRequestOfItsMainWhichNamesNoLoggedInUser() {
		// A user given only as an id attribute, with no login-user-id element, makes the request
		// fail with a CommunicationException.
		assertThrows(CommunicationException.class, () -> ask("<user id=\"15\"/>"));
	}

	/** The connection check of the warehouse (CheckConnections, service pw-dbms-connections), asked as its main asks. */
	@Test
	void tellsWhetherTheWarehouseDatabaseUsesPartitions() throws Exception {
		Element response = new ClientRequestor("pw-dbms-connections", "/product_n_code/PW/FP").sendAndReceive(new ClientData(
				new SAXBuilder().build(new StringReader("<request id=\"1\"><parameter>USE_PARTITIONS</parameter></request>"))))
				.getReturnedXml().getRootElement();
		// The reply's root carries the request id 1 back and answers the asked parameter as a
		// child element of the same name.
		assertEquals("1", response.getAttributeValue("id"));
		assertEquals("false", response.getChildText("USE_PARTITIONS"));
	}

	/** CollectAgentStats asks the listener (in-agents-portdata) for the port of a product's running focal point. */
	@Test
	void givesThePortOfTheRunningWarehouseFocalPoint() throws Exception {
		// Reads the port that the focal point wrote, so the listener's answer can be compared with
		// it.
		Matcher port = Pattern.compile("<port>(\\d+)</port>").matcher(
				new String(Files.readAllBytes(root.resolve("infra/listener/etc/port_PW.xml")), "UTF-8"));
		assertTrue(port.find());
		// Addresses the listener directly at localhost and its own port instead of going through
		// the alias.
		Element response = new ClientRequestor("in-agents-portdata", "localhost", listener.port).sendAndReceive(new ClientData(
				new SAXBuilder().build(new StringReader("<row><product>PW</product></row>")))).getReturnedXml().getRootElement();
		assertEquals("port", response.getName());
		assertEquals(port.group(1), response.getAttributeValue("value"));
	}

	/** The warehouse manager's status check (Manager STATUS) asks the focal point's pw-focal-status service. */
	@Test
	void tellsTheManagerThatTheWarehouseRuns() throws Exception {
		// Manager.main prints to System.out in this JVM, so its output is captured, and the
		// finally block puts the original stream back even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Manager.main(new String[] {"STATUS"});
		} finally {
			System.setOut(out);
		}
		// The captured output is also the assertion message, so a failure shows what the manager
		// printed.
		assertTrue(printed.toString("UTF-8").contains("+ START"), printed.toString("UTF-8"));
	}

	/** LoadBuilder sends its rows to the warehouse loader (LoadHandler, service pw-data-load); HSQLDB takes them one insert at a time. */
	@Test
	void loadsTheRowsThatTheLoadBuilderSends() throws Exception {
		// One rowset of four columns receives a single row; the five flags are passed exactly as
		// the loader expects them here.
		LoadBuilder load = new LoadBuilder("pw");
		load.addRowset("PW_PWIP_INSTANCE_PARAM", Arrays.<Object>asList("PWIP_PWSE_ID", "PWIP_PARAM_NAME", "PWIP_INCE_ID", "PWIP_PARAM_VALUE"),
				false, false, false, false, true);
		load.addRowToRowset(Arrays.<Object>asList("1", "LOADED", "7", "on"));
		Element answer = load.getResponse().getRootElement();
		// Expects error code 0 both for the whole load and for the rowset, and NUM-ROWS 1 for the
		// one row sent.
		assertEquals("0", answer.getChild("error").getChildText("code"));
		assertEquals("0", answer.getChild("rowset").getChild("error").getChildText("code"));
		assertEquals("1", answer.getChild("rowset").getAttributeValue("NUM-ROWS"));
	}
}
