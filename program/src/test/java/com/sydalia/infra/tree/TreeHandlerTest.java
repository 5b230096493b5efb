/*
 * Each test calls the handler through HandlerRequests.ask with a request type, a login user id and
 * optional name-value children, then reads the answer's rowset rows or its error element.
 */
package com.sydalia.infra.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.sydalia.shared.util.requests.HandlerRequests.ask;

import com.sydalia.shared.util.dbms.InstalledRoot;

import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The in-tree service as the focal point's listener serves it: the tree of the instances that the
 * user may see, built from the installed root's database, streamed back node by node.
 */
@ExtendWith(InstalledRoot.OnTheFocalPoint.class)
class TreeHandlerTest {

	@Test
	void expandsTheEnvironmentsAndListsTheirInstances() throws Exception {
		// Node ids join parts with %%: user 1, then the ENVIRONMENTS branch, and each child
		// extends its parent's id, as in 1%%ENVIRONMENTS%%Production for the first row.
		List<?> environments = ask(new TreeHandler(), "tree-expand", "1", "node-id", "1%%ENVIRONMENTS").getChild("rowset").getChildren("row");
		assertEquals(2, environments.size());
		assertEquals("1%%ENVIRONMENTS%%Production", ((Element) environments.get(0)).getChildText("node-id"));
		assertEquals("Test", ((Element) environments.get(1)).getChildText("name"));

		List<?> instances = ask(new TreeHandler(), "get-instances", "1", "node-id", "1%%TECHNOLOGIES%%JE")
				.getChild("rowsets").getChild("rowset").getChildren("row");
		assertEquals(2, instances.size());
		assertEquals("shop-jvm", ((Element) instances.get(0)).getChildText("INSTANCE_NAME"));
	}

	@Test
	void showsAUserWithoutRolesAnEmptyTree() throws Exception {
		// User 2 gets a row with has-child false, not an error, when nothing under it may be
		// shown.
		Element all = (Element) ask(new TreeHandler(), "tree-expand", "2").getChild("rowset").getChildren("row").get(0);
		assertEquals("false", all.getChildText("has-child"));
	}

	@Test
	void answersAnUnknownNodeWithAnError() throws Exception {
		// An unknown branch comes back as an error element whose description names the full node
		// id.
		Element error = ask(new TreeHandler(), "tree-expand", "1", "node-id", "1%%NOPE").getChild("error");
		assertTrue(error.getChildText("description").contains("node id 1%%NOPE not found"));
	}
}
