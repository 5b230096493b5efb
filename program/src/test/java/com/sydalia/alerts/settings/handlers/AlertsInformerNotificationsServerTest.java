/*
 * Sends informer XML as raw bytes to the main listener that RunningListener starts in a temporary
 * root, and compares the plain-text reply it reads back. notify builds the informer element with
 * product JE, instance 2, the given mode and the free parameters. It returns the whole reply
 * decoded as UTF-8.
 */
package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The informer's instance notification to the alerts settings, sent to the main's listener as the
 * informer sends it (the request XML as the input): an uninstalled instance's node combinations go.
 */
class AlertsInformerNotificationsServerTest {

	private static String notify(String mode, Element freeParameters) throws Exception {
		Element informer = new Element("informer").addContent(new Element("source-product-code").setText("JE"))
				.addContent(new Element("source-instance-id").setText("2")).addContent(new Element("mode").setText(mode)).addContent(freeParameters);
		// ClientData is given a byte stream here, so the element is serialized to a string and
		// encoded as UTF-8 first.
		byte[] request = new XMLOutputter().outputString(informer).getBytes(StandardCharsets.UTF_8);
		InputStream answer = new ClientRequestor(AlertsInformerNotificationsServer.SERVICE_ID, "/main")
				.sendAndReceive(new ClientData(new ByteArrayInputStream(request))).getReturnedInputStream();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Reads to the end of the stream before decoding, so a multibyte character is never split
		// across reads.
		for (int b; (b = answer.read()) != -1;) {
			text.write(b);
		}
		return text.toString("UTF-8");
	}

	@Test
	void removesTheNodeCombinationsOfAnUninstalledInstance(@TempDir Path root) throws Exception {
		// The finally block stops the listener even when an assertion fails.
		RunningListener listener = new RunningListener(root);
		try {
			// UNINSTALL with instance-id 2 answers with progress lines. The lower-case mode with
			// empty free parameters fails with 11921 and names uninstall, so the mode is still
			// recognized but the missing instance id is refused.
			assertEquals("+PROGRESS\n+100 100", notify("UNINSTALL", new Element("free-parameters").addContent(new Element("instance-id").setText("2"))));
			assertEquals("+FAIL-RESOURCE\n+11921:Instance id for uninstall is null.\n", notify("uninstall", new Element("free-parameters")));
		} finally {
			listener.stop();
		}
	}
}
