package com.sydalia.infra.sdk.core.i3fp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The infrastructure's server side of an SDK plug-in's install and removal (in-plug-in-* and
 * in-plug-out-*) on the main's listener, each given the technology code as the plug-in scripts give
 * it: the publish, update and action-item steps have nothing to do for the infrastructure; the
 * internal step needs the plug-in's ETD in the registry.
 */
class PlugServicesTest {

	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass();

	private static String send(String service) throws Exception {
		// The body is one "tech_code XA" line, as the plug-in scripts send it.
		ClientData answer = new ClientRequestor(service, "localhost", listener.port)
				.sendAndReceive(new ClientData(new ByteArrayInputStream("tech_code XA\n".getBytes(StandardCharsets.UTF_8))));
		InputStream in = answer.getReturnedInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Bytes are read one at a time until -1 and decoded only at the end, so a multi-byte
		// character is never split.
		for (int read = in.read(); read >= 0; read = in.read()) {
			out.write(read);
		}
		// trim drops the trailing line end, so the expected answers carry none.
		return out.toString("UTF-8").trim();
	}

	@Test
	void answersTheStepsThatHaveNothingToDo() throws Exception {
		// Publish answers with empty file-transfer and messages lists instead of a bare +OK.
		assertEquals("+SUCCESS\n<publish-plug-in>\n<file-transfer>\n</file-transfer>\n<messages>\n</messages>\n</publish-plug-in>",
				send(PlugInPublish.SERVICE_ID));
		assertEquals("+OK", send(PlugInUpdate.SERVICE_ID));
		assertEquals("+OK", send(PlugOutPublish.SERVICE_ID));
		assertEquals("+OK", send(PlugOutUpdate.SERVICE_ID));
		assertEquals("== done ==", send(PlugInActionItems.SERVICE_ID));
		assertEquals("== done ==", send(PlugOutActionItems.SERVICE_ID));
	}

	/**
	 * The internal step adds the technology (an SDK one of application type), its admin dialogs'
	 * definitions and its titles from the ETD that the plug-in's install left in the registry under
	 * external/CODE; the removal takes the dialogs away again.
	 */
	@Test
	void addsTheTechnologyOfTheEtdThenRemovesItsDialogs() throws Exception {
		// Before the ETD is in the registry, the internal step fails and names the path it looked
		// under.
		String out = send(PlugInInternal.SERVICE_ID);
		assertTrue(out.startsWith("+FAIL\n") && out.contains("+PARAM reason=error in getting etd data from under registry/external/XA/etd"), out);

		Path external = Files.createDirectories(listener.root.resolve("products/i3fp/registry/external/XA"));
		// Entity 1 is the SLA entity. Its plural title 1 is shifted by the range 5000, and shows
		// up as t5001 in the SLA dialog checked below.
		Files.write(external.resolve("etd.xml"), ("<etd><application id=\"XA\" range=\"5000\"><integration agent-type=\"file\" network=\"no\"/>"
				+ "<sla-entity eid=\"1\"/></application><entities><entity eid=\"1\" plural-tid=\"1\" grouping-tid=\"1\" length=\"40\">"
				+ "<data dbcolumn=\"NAME\"/></entity></entities></etd>").getBytes(StandardCharsets.UTF_8));
		Files.write(external.resolve("titles-en.xml"), "<titles-en><t>Shop application</t><t id=\"1\">Orders</t></titles-en>".getBytes(StandardCharsets.UTF_8));
		assertEquals("+OK", send(PlugInInternal.SERVICE_ID));
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("t", "select TECHNOLOGY_I3_BASED, TECHNOLOGY_TYPE_CODE from IN_TECHNOLOGIES where TECHNOLOGY_ID = 'XA'", null);
		Element row = query.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row");
		// SD marks the technology as SDK based, and AP gives it the application type.
		assertEquals("SD AP", row.getChildText("TECHNOLOGY_I3_BASED") + " " + row.getChildText("TECHNOLOGY_TYPE_CODE"));
		Path sla = listener.root.resolve("products/i3fp/dialogs/etc/sla/service/xa_service_time_sla.xml");
		assertTrue(new String(Files.readAllBytes(sla), StandardCharsets.UTF_8).contains("title=\"t5001\""));
		assertTrue(Files.exists(listener.root.resolve("products/i3fp/dialogs/etc/grouping/xa_grouping.xml")));

		// The removal is checked only through the SLA dialog being gone.
		assertEquals("+OK", send(PlugOutInternal.SERVICE_ID));
		assertFalse(Files.exists(sla));
	}
}
