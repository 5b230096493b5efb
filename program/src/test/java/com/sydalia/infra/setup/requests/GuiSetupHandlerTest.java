package com.sydalia.infra.setup.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.infra.setup.SetupSimpleRequestsHandler;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.jdom.Element;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The setup screens' collection (in-setup-progress gui-setup-handler, sent to the main) of a Siebel
 * install on this-machine: the Siebel instance old-siebel was deleted, and the proxy holds the SQL
 * Server database SIEBELDB. The batch install runs first: while the screens' session collects a
 * setup of this-machine, another setup of the server is refused as parallel (parallel-ttl-gui).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiSetupHandlerTest {

	/**
	 * The listener's server is this-machine. The seed adds a deleted Siebel instance, old-siebel,
	 * whose row carries the id 88 that the collection offers, and the SQL Server database
	 * SIEBELDB.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass("this-machine",
			"INSERT INTO IN_INSTANCES VALUES(96,88,1,'old-siebel','SB',2,'Siebel','T',NULL,NULL,NULL,'T','T',20,'','','','')\n"
			+ "INSERT INTO IN_INSTANCES VALUES(97,97,1,'SIEBELDB','SQ',1,'Microsoft','T',NULL,NULL,NULL,'F','T',20,'','','','')\n");

	/**
	 * Name and value pairs of the install's parameters, shared by the batch run and the screens'
	 * collection.
	 */
	private static final String[] INSTALL = {"setup-process", "apptier-SB", "setup-mode", "install", "setup-client-machine", "localhost",
			"environment-name", "Test", "instance-name", "new-siebel", "instance-server-machine-name", "this-machine",
			"collector-server-machine-name", "this-machine"};

	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Only the Order(2) test sets the requestor. JUnit makes a new instance for each test, so
	 * start cannot be called from any other test.
	 */
	private ProgressRequestor requestor;

	/** Starts the install's collection, with the Siebel database when one is given, asking for the given fields. */
	private Element start(String database, String... fields) throws Exception {
		Parameters parameters = new Parameters();
		for (int i = 0; i < INSTALL.length; i += 2)
			parameters.setParameter(INSTALL[i], INSTALL[i + 1]);
		if (database != null)
			parameters.setParameter("siebel-database-instance-name", database);
		Element required = new Element("required-fields");
		for (String field : fields)
			required.addContent(new Element("field").setText(field));
		Element request = new Element("root").addContent(ParametersXml.toXml(parameters)).addContent(required)
				.addContent(new Element("login-user-id").setText("1"));
		// The response of the start request carries one child for each required field.
		return requestor.sendRequest("gui-setup-handler", request, RequestGuiSetupHandler.ID_START_INSTALLER, true).getChild("response");
	}

	/**
	 * The deleted Siebel instance's id is offered for the new one; the Siebel database must be a SQL
	 * Server instance of the proxy: a known one leads on to the Siebel detection on the server, which
	 * no Siebel server answers here.
	 */
	@Test
	@Order(2)
	void offersTheDeletedInstancesIdAndChecksTheSiebelDatabase() throws Exception {
		// The batch install runs first with Order(1), since once this session collects a setup of
		// this-machine, another setup of the server is refused as parallel.
		requestor = new ProgressRequestor("in-setup-progress");
		requestor.setAlias("/main");
		requestor.setSession("siebel-install");
		requestor.setOutput(new PrintStream(output, true, "UTF-8"));
		Element response = start(null, "recovered-instance-id-enabled", "recovered-instance-id");
		assertEquals("true", response.getChild("recovered-instance-id-enabled").getChildText("enabled"));
		Element row = response.getChild("recovered-instance-id").getChild("detected").getChild("rowset").getChild("row");
		assertEquals("88", row.getChildText("recovered-instance-id"));
		assertEquals("old-siebel (app-host)", row.getChildText("recovered-instance-id-display"));

		// An unknown database is refused, and the output names it along with the SQ technology it
		// was looked up as.
		assertThrows(PssInternalException.class, () -> start("NOSUCHDB"));
		String refused = output.toString("UTF-8");
		assertTrue(refused.contains("instance not found") && refused.contains("1 string NOSUCHDB") && refused.contains("2 string SQ"), refused);
		// Reset so that the next check sees only the second call's output.
		output.reset();
		assertThrows(PssInternalException.class, () -> start("SIEBELDB"));
		// A known SQL Server database gets past the check to the Siebel detection script, which
		// fails here.
		assertTrue(output.toString("UTF-8").contains("<parameter name=\"service-id\" value=\"sq-siebel-detect\" />"), output.toString("UTF-8"));
	}

	/** The batch install takes the deleted instance's id, which no live instance holds, and goes on to the Siebel detection. */
	@Test
	@Order(1)
	void theBatchInstallTakesTheIdOfADeletedInstance() throws Exception {
		Parameters parameters = new Parameters();
		for (int i = 0; i < INSTALL.length; i += 2)
			parameters.setParameter(INSTALL[i], INSTALL[i + 1]);
		parameters.setParameter("siebel-database-instance-name", "SIEBELDB");
		// 88 is the deleted instance's id, which no live instance holds.
		parameters.setParameter("recovered-instance-id", "88");
		Requestor requestor = new Requestor(SetupSimpleRequestsHandler.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest(RequestSetup.REQUEST_TYPE, new Element("root").addContent(new Element("login-user-id").setText("1"))
				.addContent(ParametersXml.toXml(parameters)));
		// The failure is expected: reaching the detection script shows that the id was accepted.
		PssInternalException e = assertThrows(PssInternalException.class, requestor::sendRequests);
		assertTrue(e.getMessage().contains("error running script(sq-siebel-detect) on this-machine"), e.getMessage());
	}
}
