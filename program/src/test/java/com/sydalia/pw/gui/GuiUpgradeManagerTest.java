package com.sydalia.pw.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pw.manager.StartWarehouse;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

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
		listener = new RunningListener(root);
		warehouse = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), StartWarehouse.class.getName()).directory(root.toFile())
				.redirectErrorStream(true).redirectOutput(root.resolve("warehouse.out").toFile()).start();
		for (int tries = 0; !Files.exists(root.resolve("infra/listener/etc/port_PW.xml")); tries++) {
			assertTrue(warehouse.isAlive() && tries < 600, "the warehouse focal point did not start");
			Thread.sleep(100);
		}
		Thread.sleep(1000);
	}

	@AfterAll
	static void stopTheWarehouseFocalPoint() throws Exception {
		warehouse.destroy();
		warehouse.waitFor();
		listener.stop();
	}

	private static ClientData ask(String user) throws Exception {
		return new ClientRequestor("pw-gui-upgrade-retrieve", "/product_n_code/PW/FP").sendAndReceive(new ClientData(new SAXBuilder()
				.build(new StringReader("<root name=\"GUI\">" + user + "<request id=\"100\" desc=\"get_directory\">"
						+ "<predefined-request name=\"get_directory\"/></request></root>"))));
	}

	@Test
	void givesTheUpgradeDataFolderAndTheWarehouseHost() throws Exception {
		Element row = ask("<login-user-id>3</login-user-id>").getReturnedXml().getRootElement().getChild("response")
				.getChild("rowsets").getChild("rowset").getChild("row");
		assertEquals("products/pw/upgrade/data", row.getChildText("directory"));
		assertEquals("localhost", row.getChildText("host"));
	}

	@Test
	void failsTheRequestOfItsMainWhichNamesNoLoggedInUser() {
		assertThrows(CommunicationException.class, () -> ask("<user id=\"15\"/>"));
	}

	/** The connection check of the warehouse (CheckConnections, service pw-dbms-connections), asked as its main asks. */
	@Test
	void tellsWhetherTheWarehouseDatabaseUsesPartitions() throws Exception {
		Element response = new ClientRequestor("pw-dbms-connections", "/product_n_code/PW/FP").sendAndReceive(new ClientData(
				new SAXBuilder().build(new StringReader("<request id=\"1\"><parameter>USE_PARTITIONS</parameter></request>"))))
				.getReturnedXml().getRootElement();
		assertEquals("1", response.getAttributeValue("id"));
		assertEquals("false", response.getChildText("USE_PARTITIONS"));
	}
}
