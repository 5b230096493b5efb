/*
 * Starts one listener in a class-wide temporary root and a loopback HTTP server that answers the
 * connector service's SOAP calls. The alerts settings file is then rewritten so the main calls
 * that server. The tests send GUI requests to the main: 7007 and 7006 write and read the mail
 * settings, 7012 and 7010 the connector registration. The calls list is shared by all tests and
 * never cleared, so the registration test's exact list depends on the mail test making no SOAP
 * calls.
 */
package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The notification settings of the alerts GUI, asked of the focal point's (main) listener as the
 * GUI asks them: the mail settings, and the MOM settings, with which the main registers with the
 * MOM connector service that they name (here one on this machine that knows the user ops of corp).
 */
class AlertsNotificationSettingsTest {

	/**
	 * Static, because the BeforeAll method needs the folder before any test runs.
	 */
	@TempDir
	static Path root;
	static RunningListener listener;
	static HttpServer mom;
	/**
	 * Records each SOAP action name in arrival order, whether or not the caller was accepted.
	 */
	static final List<String> calls = new ArrayList<String>();

	@BeforeAll
	static void startTheListenerAndTheMomServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back later through getAddress.
		mom = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The only Authorization value the server accepts: Basic with the Base64 of domain and
		// user joined by a backslash, then a colon and the expected password.
		final String user = "Basic " + Base64.getEncoder().encodeToString("corp\\ops:secret".getBytes(StandardCharsets.UTF_8));
		mom.createContext("/connectorserviceV2.asmx", exchange -> {
			// Drops everything up to the last slash and every double quote, so a header such as
			// "urn:a/Setup" becomes Setup.
			String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*/|\"", "");
			calls.add(action);
			// The response element is named after the action, and only Setup carries a result
			// value.
			byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + action
					+ "Response xmlns=\"http://www.microsoft.com/EnterpriseManagement/Mom/Connector/V2\">"
					+ (action.equals("Setup") ? "<SetupResult>6f1d2c3b</SetupResult>" : "") + "</" + action
					+ "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			// Any other header, or none, gets 401. A length of -1 tells the exchange to send no
			// body, so the empty array written next adds nothing.
			boolean known = user.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(known ? 200 : 401, known ? answer.length : -1);
			exchange.getResponseBody().write(known ? answer : new byte[0]);
			exchange.close();
		});
		mom.start();
		// The settings file lies under the root that RunningListener sets up, so it is edited
		// after the listener starts; port 80 is swapped for the loopback server's port.
		listener = new RunningListener(root);
		Path settings = root.resolve("products/i3fp/registry/products/infrastructure/alerts/alerts-settings.xml");
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
				.replace("<port>80</port>", "<port>" + mom.getAddress().getPort() + "</port>").getBytes(StandardCharsets.UTF_8));
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the listener first, then the HTTP server at once, with no delay.
		listener.stop();
		mom.stop(0);
	}

	/**
	 * Attributes come as name and value pairs. Returns the reply's root element, so callers can
	 * read both the error and the rowset.
	 */
	private static Element ask(String requestId, String... attributes) throws Exception {
		Element request = new Element("request").setAttribute("id", requestId);
		for (int i = 0; i < attributes.length; i += 2) {
			request.setAttribute(attributes[i], attributes[i + 1]);
		}
		Element root = new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request);
		ClientData answer = new ClientRequestor(AlertsGUIServer.SERVICE_ID, "/main").sendAndReceive(new ClientData(new Document(root)));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement();
	}

	@Test
	void keepsTheMailSettingsThatAnAdministratorSets() throws Exception {
		// Writes the mail settings with 7007 and reads them back with 7006.
		ask("7007", "run_mail", "true", "mail_server", "localhost", "email_from", "alerts@example.com");
		Element row = ask("7006").getChild("rowset").getChild("row");
		assertEquals("true", row.getChildText("RUN_MAIL"));
		assertEquals("localhost", row.getChildText("MAIL_SERVER"));
		assertEquals("alerts@example.com", row.getChildText("EMAIL_FROM"));
	}

	@Test
	void registersWithTheMomServerOnlyWithItsUsersPassword() throws Exception {
		// The null slot is the mom_user_password value, filled in below with an encrypted password
		// for each attempt.
		String[] settings = {"run_mom", "true", "mom_server", "localhost", "mom_domain", "corp", "mom_user_name", "ops", "mom_user_password", null};
		settings[9] = new I3Encrypt().encrypt("guess");
		// The wrong password makes the server answer 401, and the main reports 2153.
		assertEquals("2153", ask("7012", settings).getChild("error").getChildText("code"));

		settings[9] = new I3Encrypt().encrypt("secret");
		ask("7012", settings);
		// The refused attempt left one Setup, and the accepted one a Setup and then an Initialize,
		// hence three calls in that order.
		assertEquals("[Setup, Setup, Initialize]", calls.toString());
		Element row = ask("7010").getChild("rowset").getChild("row");
		// After the accepted registration, 7010 reports the status ~250.
		assertEquals("~250", row.getChildText("MOM_STATUS"));
	}
}
