package com.sydalia.pulse.pulsefocal.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydalia.pulse.pulsefocal.control.FocalController;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The alerts settings that the main forwards to a proxy's Alerts FocalPoint (ProxyDistributor's
 * GUI message, code pu-focal), sent to the focal point started by its main on a copy of the
 * installed root whose platform listener runs: the focal point takes them as the main does.
 */
class ForwardedAlertsSettingsTest {

	private static Element ask(int port, String requestId, String... attributes) throws Exception {
		Element request = new Element("request").setAttribute("id", requestId).setAttribute("code", "pu-focal").setAttribute("product", "PF/FP");
		for (int i = 0; i < attributes.length; i += 2) {
			request.setAttribute(attributes[i], attributes[i + 1]);
		}
		Element root = new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request);
		ClientRequestor requestor = new ClientRequestor("pu-focal", "localhost", port);
		requestor.setTimeout(30000);
		return new SAXBuilder().build(requestor.sendAndReceive(new ClientData(new Document(root))).getReturnedInputStream()).getRootElement();
	}

	@Test
	void keepsTheMailSettingsThatTheMainForwards(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		Process focal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DI3_ROOT_FOLDER=.", "-cp",
				System.getProperty("java.class.path"), FocalController.class.getName()).directory(root.toFile()).redirectErrorStream(true)
				.redirectOutput(root.resolve("focal.out").toFile()).start();
		try {
			Path portFile = root.resolve("infra/listener/etc/port_PF.xml");
			for (int tries = 0; tries < 600 && !Files.exists(portFile); tries++) {
				Thread.sleep(100);
			}
			Matcher found = Pattern.compile("<port>(\\d+)</port>").matcher(new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8));
			assertTrue(found.find());
			int port = Integer.parseInt(found.group(1));
			assertEquals("0", ask(port, "7007", "run_mail", "true", "mail_server", "localhost", "email_from", "alerts@example.com").getChild("error").getChildText("code"));
			Element row = ask(port, "7006").getChild("rowset").getChild("row");
			assertEquals("localhost", row.getChildText("MAIL_SERVER"));
			assertEquals("alerts@example.com", row.getChildText("EMAIL_FROM"));
		} finally {
			focal.destroy();
			focal.waitFor();
			listener.stop();
		}
	}
}
