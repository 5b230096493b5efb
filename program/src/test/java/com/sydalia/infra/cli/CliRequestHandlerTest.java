package com.sydalia.infra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.infra.actionitem.HandlerActionItemProgress;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The main's in-cli-handler, reached as the GUI's action items screen runs an item (in-action-item-progress,
 * handle-action-items, action run): the registry names it as the run script of the SDK's plug-out item (17510),
 * whose message holds the command line ("cli-action" in-sdk-plug-out and its parameter). The listener runs that
 * command line as the item's user, on a thread marked as the main's, with the action items' automatic mode. The
 * SDK technology XA is installed (its row and its etd.xml in the registry); XB, named by the second item, is not.
 */
class CliRequestHandlerTest {

	/**
	 * One plug-out row per technology: the ":|;"-separated message names the technology both as
	 * the product and in the sdk-technology-code parameter.
	 */
	private static String plugOutItem(int id, String technology) {
		return "INSERT INTO IN_ACTION_ITEMS VALUES(" + id + ",2,NULL,'F','UNINSTALL','17510',':|;SEPSEPproduct:|;" + technology
				+ ":|;cli-action:|;in-sdk-plug-out:|;cli-dynamic-parameter-to-replace1:|;sdk-technology-code=" + technology
				+ ":|;',NULL,':|;SEPSEP',':|;SEPSEP','2026-12-01 00:00:00')\n";
	}

	/**
	 * Only XA gets a technology row; item 2's XB has none.
	 */
	@RegisterExtension
	static final RunningListener.ForTheClass listener = new RunningListener.ForTheClass(
			"INSERT INTO IN_TECHNOLOGIES VALUES('XA','AP','T','T','SD','F','F')\n" + plugOutItem(1, "XA") + plugOutItem(2, "XB"));

	/** Runs the item as the admin's action items screen does; the requests and answers go to the output. */
	private static void run(int item, ByteArrayOutputStream output) throws Exception {
		// Talks to the same progress service as the action items screen.
		ProgressRequestor requestor = new ProgressRequestor(HandlerActionItemProgress.SERVICE_ID);
		requestor.setUserId(1);
		requestor.setSession("action-items");
		// Autoflush, so every request and answer is in the buffer even when the run throws.
		requestor.setOutput(new PrintStream(output, true, "UTF-8"));
		// The request is
		// <request><action>run</action><action-items><action-item-id>n</action-item-id></action-items></request>.
		Element request = new Element("request").addContent(new Element("action").setText("run"));
		request.addContent(new Element("action-items").addContent(new Element("action-item-id").setText(Integer.toString(item))));
		requestor.sendRequest("handle-action-items", request);
	}

	@Test
	void runsThePlugOutItemsCommandLineOnTheMain() throws Exception {
		// XA counts as installed only with this etd.xml besides its row, so it is written before
		// item 1 runs.
		Path etd = listener.root.resolve("products/i3fp/registry/external/XA/etd.xml");
		Files.createDirectories(etd.getParent());
		Files.write(etd, "<etd><application id=\"XA\" range=\"5000\"><integration agent-type=\"file\" network=\"no\"/></application></etd>"
				.getBytes(StandardCharsets.UTF_8));
		run(1, new ByteArrayOutputStream());
		// Reads the main's database to see that the plug-out marked XA deleted.
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("t", "select TECHNOLOGY_DELETED from IN_TECHNOLOGIES where TECHNOLOGY_ID = 'XA'", null);
		assertEquals("T", query.sendRequestToFocal().getRootElement().getChild("rowset").getChild("row").getChildText("TECHNOLOGY_DELETED"));

		// the command line's driver refuses a technology the platform doesn't know
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The run throws for XB, yet the output buffer still holds the driver's message.
		assertThrows(Exception.class, () -> run(2, output));
		assertTrue(output.toString("UTF-8").contains("invalid technology code (XB)"), output.toString("UTF-8"));
	}
}
