package com.sydalia.infra.i3focalpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.dialogs.grouping.GroupHandler;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.license.LM;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.sync.SyncHandler;
import com.sydalia.shared.util.sync.requests.RequestUpdateGeneralFiles;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Services of the focal point's listener that its agents and screens call: the licence manager
 * (in-lm), the sync handler's copy of the general sync files and the grouping screen's saves
 * (in-group-handler, which the main serves).
 */
class InfraServicesThroughListenerTest {

	/**
	 * Static, so JUnit registers it once for the class; every test shares its root, its port and
	 * what earlier tests stored there.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static Element serverData(String server) throws Exception {
		// The Windows OS that the first test expects back for app-host.
		return serverData(server, "<os>Windows</os><flavor>Windows</flavor>");
	}

	private static Element serverData(String server, String details) throws Exception {
		// The server's name and details go in as raw XML inside server-data, so details must be
		// well-formed element text or empty.
		String licence = "<license><product>JE</product><installation>JECOL</installation><feature>LCL</feature><server-data><server-db-name>"
				+ server + "</server-db-name>" + details + "</server-data></license>";
		ClientData answer = new ClientRequestor(LM.SERVICE_ID, "localhost", listener.port)
				.sendAndReceive(new ClientData(new SAXBuilder().build(new StringReader(licence))));
		// The answer carries the server-data as the listener keeps it, so callers read what was
		// stored rather than what was sent.
		return answer.getReturnedXml().getRootElement().getChild("server-data");
	}

	/** The server details that a licence request brings are kept, unless the server's basic agent keeps them (localhost's focal point). */
	@Test
	void keepsTheServerDetailsOfALicenceRequestForAServerWithoutAnAgent() throws Exception {
		assertEquals("Windows", serverData("app-host").getChildText("os"));
		// Windows was sent, but localhost's own agent reports Linux, and that wins.
		assertEquals("Linux", serverData("localhost").getChildText("os"));
	}

	private static String details(Element serverData) {
		String details = "";
		for (String name : new String[] {"os", "flavor", "version", "model", "cpu", "bits"})
			details += "<" + name + ">" + serverData.getChildText(name) + "</" + name + ">";
		return details;
	}

	/**
	 * Version, model, CPUs and bits are stored with the OS and flavor, all at once or one by one
	 * (db-host's stored flavor is Unix), and a request with the server's name alone reads them
	 * back; an OS with another OS's flavor stores nothing.
	 */
	@Test
	void keepsTheModelCpusBitsAndVersionOfALicenceRequest() throws Exception {
		String appHost = "<os>AIX</os><flavor>Unix</flavor><version>7.2</version><model>p9</model><cpu>16</cpu><bits>64</bits>";
		assertEquals(appHost, details(serverData("app-host", appHost)));
		// An empty details part sends the name alone and must read back what the line before
		// stored.
		assertEquals(appHost, details(serverData("app-host", "")));
		String dbHost = "<os>AIX</os><flavor>Unix</flavor><version>7.3</version><model>p10</model><cpu>8</cpu><bits>32</bits>";
		// The flavor is left out, yet Unix comes back: it is the value already stored for db-host.
		assertEquals(dbHost, details(serverData("db-host", dbHost.replace("<flavor>Unix</flavor>", ""))));
		// AIX with the Windows flavor is refused whole, so the new model p11 is not stored either
		// and the next read still gives p10 and Unix.
		serverData("db-host", dbHost.replace("Unix", "Windows").replace("p10", "p11"));
		assertEquals(dbHost, details(serverData("db-host", "")));
	}

	/** Sync files move to etc when the focal points of both their products are installed (IN and PW), back to tmp when not (OR). */
	@Test
	void copiesTheGeneralSyncFilesOfTheInstalledFocalPoints() throws Exception {
		Path tmp = listener.root.resolve("products/i3fp/sync/tmp");
		Path etc = listener.root.resolve("products/i3fp/sync/etc");
		// IN and PW are both installed, so this file moves from tmp to etc.
		Files.write(tmp.resolve("1000_IN_PW_SOME_TABLE.xml"), "<x/>".getBytes());
		// OR is not installed, so this file moves from etc back to tmp.
		Files.write(etc.resolve("1000_IN_OR_SOME_TABLE.xml"), "<x/>".getBytes());
		Requestor requestor = new Requestor(SyncHandler.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest(RequestUpdateGeneralFiles.REQUEST_CODE);
		requestor.sendRequests();
		assertTrue(Files.exists(etc.resolve("1000_IN_PW_SOME_TABLE.xml")));
		assertTrue(Files.exists(tmp.resolve("1000_IN_OR_SOME_TABLE.xml")));
	}

	private static Element group(String type, String name, String id, String rule) throws Exception {
		Element request = new Element("root");
		// Name and value pairs; a null value, such as the id on a first save, drops the element so
		// no group-id is sent.
		String[] children = {"login-user-id", "1", "GROUP_SOURCE", "JE", "GROUP_ENTITY", "server", "type", type, "group-name", name, "group-id", id};
		for (int i = 0; i < children.length; i += 2)
			if (children[i + 1] != null)
				request.addContent(new Element(children[i]).setText(children[i + 1]));
		request.addContent(new Element("complex").setAttribute("name", "group-rule")
				.addContent(new Element("rule").setAttribute("group-rule", rule).setAttribute("for-sla", "true").setAttribute("for-volume", "false")));
		Requestor requestor = new Requestor(InfraGeneralHandler.SERVICE_ID, "localhost", listener.port);
		requestor.addRequest(GroupHandler.REQUEST_TYPE, request);
		requestor.sendRequests();
		return requestor.getFirstResponse();
	}

	private static String groups(String name) throws Exception {
		// Counts only groups not marked deleted and returns the count as text.
		return RunningListener.select("select count(*) from IN_GROUPS where GROUP_NAME = '" + name + "' and GROUP_DELETED = 'F'");
	}

	/** The screen names a saved group by the id that its proxy knows it by, which the main translates to its own; a save by that id keeps only the rules it carries. */
	@Test
	void renamesAndDeletesAGroupByItsIdInTheProxy() throws Exception {
		String id = null;
		// The new group's id comes back as a parameter element whose id attribute is group-id.
		for (Object parameter : group("save", "shops", null, "shop*").getChildren("parameter"))
			if ("group-id".equals(((Element) parameter).getAttributeValue("id")))
				id = ((Element) parameter).getText();
		// Saving by that id renames shops; its rule shop* gives way to mall*.
		group("save", "shop-servers", id, "mall*");
		assertEquals("0", groups("shops"));
		assertEquals("1", groups("shop-servers"));
		// The rule is stored with * as %, so mall* reads back as mall%, the only undeleted rule.
		assertEquals("mall%", RunningListener.select("select group_concat(R.GROUP_RULE) from IN_GROUP_RULES R join IN_GROUPS G on G.GROUP_ID = R.GROUP_DEF_ID"
				+ " where G.GROUP_NAME = 'shop-servers' and R.GROUP_RULE_DELETED = 'F'"));
		group("delete", "shop-servers", id, "mall*");
		assertEquals("0", groups("shop-servers"));
	}
}
