package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The instances settings of the alerts GUI, asked of the focal point's (main) listener as the GUI
 * asks them: an apptier's instances with their alerts, SNMP and default mail settings (7032), and
 * the change of one instance's (70021), which the main then hands on to the instance's proxy. The
 * listener's database also holds an alerts point on app-host, the server of shop-jvm.
 */
class AlertsInstancesSettingsTest {

	/**
	 * The attributes are name and value pairs, so an odd count throws. Returns the rows of the
	 * answer's rowset.
	 */
	private static List<?> ask(String requestId, String... attributes) throws Exception {
		Element request = new Element("request").setAttribute("id", requestId);
		for (int i = 0; i < attributes.length; i += 2) {
			request.setAttribute(attributes[i], attributes[i + 1]);
		}
		// The login-user-id element is sent as the GUI sends it.
		Element root = new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request);
		ClientData answer = new ClientRequestor(AlertsGUIServer.SERVICE_ID, "/main").sendAndReceive(new ClientData(new Document(root)));
		return new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement().getChild("rowset").getChildren("row");
	}

	private static List<?> change(String isAlerts, String isSnmp, String defaultMail) throws Exception {
		return ask("70021", "instance_id", "2", "technology_id", "JE", "is_alerts", isAlerts, "is_snmp", isSnmp, "default_mail", defaultMail);
	}

	@Test
	void listsTheInstancesSettingsOfAnApptierAndChangesOne(@TempDir Path root) throws Exception {
		// One IN_INSTALLATIONS row is added to the database script of this listener only.
		RunningListener listener = new RunningListener(root, ListenerJavaMain.class, script -> script
				+ "INSERT INTO IN_INSTALLATIONS VALUES(93,93,'PUPNT','PU',2,'9.6.3.000',1,1,1,'T','T','2026-12-01 00:00:00','2026-12-01 00:00:00')\n");
		try {
			// The change comes before the first listing, so that listing already shows shop-jvm's
			// new settings.
			assertEquals("~137", ((Element) change("true", "true", "ops@example.com").get(0)).getChildText("UPDATE_INSTANCE_SETTINGS_RESPONSE"));
			List<?> rows = ask("7032", "apptier_id", "3");
			// Apptier 3 has exactly two instances, and the test relies on billing-jvm coming first
			// and shop-jvm second.
			assertEquals(2, rows.size());
			Element billing = (Element) rows.get(0);
			assertEquals("billing-jvm", billing.getChildText("INSTANCE_NAME"));
			assertEquals("app-host", billing.getChildText("SERVER_NAME"));
			assertEquals("false", billing.getChildText("ALERTS_CONNECTED"));
			assertEquals("billing@example.com", billing.getChildText("DEFAULT_MAIL"));
			Element shop = (Element) rows.get(1);
			assertEquals("true", shop.getChildText("ALERTS_CONNECTED"));
			assertEquals("true", shop.getChildText("SNMP_CONNECTED"));
			assertEquals("ops@example.com", shop.getChildText("DEFAULT_MAIL"));

			// False flags and an empty mail disconnect shop-jvm and clear its default mail. It is
			// read back as row 1 again.
			change("false", "false", "");
			shop = (Element) ask("7032", "apptier_id", "3").get(1);
			assertEquals("false", shop.getChildText("ALERTS_CONNECTED"));
			assertEquals("false", shop.getChildText("SNMP_CONNECTED"));
			assertEquals("", shop.getChildText("DEFAULT_MAIL"));
			// disconnected from alerts, the instance lost its own metric settings
			assertEquals("false", ((Element) ask("2001", "instance_id", "2", "technology_id", "JE").get(0)).getChildText("IS_ENABLED"));
		} finally {
			listener.stop();
		}
	}
}
