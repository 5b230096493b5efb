package com.sydalia.infra.setup.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.SetupSimpleRequestsHandler;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.Requestor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The batch install (in-setup-simple simple-setup) of this-machine's OS instance with the id (88)
 * of the deleted OS instance old-host (main id 96), whose alerts settings and actions are kept.
 * The insight product's rows are in the database as its earlier install left them, and its agent
 * defaults are laid out as its package lays them; its agent's scripts (is-os-*), which no listener
 * here serves, are turned off by the setup's own setting (specific-disable-scripts).
 */
class SimpleSetupRecoveredInstanceIdTest {

	/**
	 * The listener runs as this-machine, the name the install targets. old-host is the deleted
	 * instance with id 88 and main id 96, and its indicator 201 settings and actions are keyed by
	 * 96.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass("this-machine",
			"INSERT INTO IN_PRODUCTS VALUES('IS','insight',NULL)\n"
			+ "INSERT INTO IN_INSTALLATION_TYPES VALUES('ISOS','F','T','OS','F')\n"
			+ "INSERT INTO IN_PRODUCT_INSTALLATION_TYPES VALUES('IS','ISOS','T','T','F')\n"
			+ "INSERT INTO IN_TECHNOLOGIES VALUES('OS','AS','T','T','I3','T','F')\n"
			+ "INSERT INTO IN_APPTIERS VALUES(90,90,1,'OS',2,2,0,'OS',4,'AS','F',1,1,'',0,0,'F')\n"
			+ "INSERT INTO IN_INSTANCES VALUES(96,88,1,'old-host','OS',4,'','T',NULL,NULL,NULL,'T','T',20,'','','','')\n"
			+ "INSERT INTO MN_PUIS_INDICATOR_SETTINGS VALUES(96,201,'Y',1,'60','3600','0','F','70','95','0','','')\n"
			+ "INSERT INTO MN_PUAS_ACTION_SETTINGS VALUES(96,201,'MAIL','2','1','ops@example.com','host is down')\n");

	/**
	 * The new instance takes the id, on the main too, and its REUSE-INSTANCE-ID notice hands it the
	 * deleted instance's metric settings and actions, which the previous main id (96) held.
	 */
	@Test
	void theInstallTakesTheDeletedInstancesIdAndItsAlertsSettings() throws Exception {
		// The install reads these default files; each only needs an empty defaults root.
		Path defaults = listener.root.resolve("products/i3fp/install/defaults");
		for (String file : new String[] {"general/unix/general.xml", "general/ipc.xml", "insight/collector.xml", "os/os.xml"}) {
			Files.createDirectories(defaults.resolve(file).getParent());
			Files.write(defaults.resolve(file), "<defaults/>".getBytes(StandardCharsets.UTF_8));
		}
		// This relies on settings.xml holding the exact text <specific-disable-scripts>|.
		// Otherwise replace leaves the file as it was, and the is-os scripts stay on and run with
		// no listener to serve them.
		Path settings = listener.root.resolve("products/i3fp/registry/products/infrastructure/setup/settings.xml");
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace("<specific-disable-scripts>|",
				"<specific-disable-scripts>|is-os-verify|is-os-detect|is-os-install|is-os-actions-items|").getBytes(StandardCharsets.UTF_8));

		// Name and value pairs; recovered-instance-id 88 asks the install to take the deleted
		// instance's id.
		String[] install = {"setup-process", "apptier-OS", "setup-mode", "install", "environment-name", "Test", "instance-name", "this-machine",
				"instance-server-machine-name", "this-machine", "collector-server-machine-name", "this-machine", "recovered-instance-id", "88"};
		Parameters parameters = new Parameters();
		for (int i = 0; i < install.length; i += 2)
			parameters.setParameter(install[i], install[i + 1]);
		Requestor requestor = new Requestor(SetupSimpleRequestsHandler.SERVICE_ID, "localhost", listener.port);
		// The install runs as login user 1.
		requestor.addRequest(RequestSetup.REQUEST_TYPE, new Element("root").addContent(new Element("login-user-id").setText("1"))
				.addContent(ParametersXml.toXml(parameters)));
		requestor.sendRequests();

		// %s is the settings table's instance column. The join keeps only the rows now keyed by
		// the live this-machine instance.
		String live = " join IN_INSTANCES on INSTANCE_ID = %s where INSTANCE_NAME = 'this-machine' and INSTANCE_DELETED = 'F'";
		// Both ids are 88, so the main id reused the deleted instance's id too, not only the
		// instance id.
		assertEquals("88 88", RunningListener.select("select INSTANCE_ID || ' ' || INSTANCE_TID from IN_INSTANCES where INSTANCE_NAME = 'this-machine' and INSTANCE_DELETED = 'F'"));
		// Indicator 201 moved from main id 96 to the new instance, so its settings were handed
		// over, not lost.
		assertEquals("201", RunningListener.select("select PUIS_INDICATOR_ID from MN_PUIS_INDICATOR_SETTINGS" + String.format(live, "PUIS_INSTANCE_ID")));
		assertEquals("201", RunningListener.select("select PUAS_INDICATOR_ID from MN_PUAS_ACTION_SETTINGS" + String.format(live, "PUAS_INSTANCE_ID")));
	}
}
