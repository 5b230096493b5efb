package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.shared.util.communication.ClientData;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI's customized metric (113 creates it, 111 deletes it) and its metrics activation (119
 * disables all metrics, 120 enables the availability ones), asked of the focal point's (main)
 * listener as the GUI asks them; the metrics list (2001) shows what they changed.
 */
class AlertsCustomizedMetricsTest {

	private static Element ask(Element request) throws Exception {
		Element root = new Element("root").setAttribute("name", "GUI").addContent(new Element("login-user-id").setText("1")).addContent(request);
		ClientData answer = new ClientRequestor(AlertsGUIServer.SERVICE_ID, "/main").sendAndReceive(new ClientData(new Document(root)));
		Element rowsets = new SAXBuilder().build(answer.getReturnedInputStream()).getRootElement();
		assertEquals("0", rowsets.getChild("error").getChildText("code"));
		return rowsets.getChild("rowset");
	}

	/** The JE metrics of the instance, each as id:enabled. */
	private static List<String> metrics(String instanceId) throws Exception {
		List<String> metrics = new ArrayList<String>();
		Element request = new Element("request").setAttribute("id", "2001").setAttribute("instance_id", instanceId).setAttribute("technology_id", "JE");
		for (Object row : ask(request).getChildren("row")) {
			metrics.add(((Element) row).getChildText("INDICATOR_ID") + ":" + ((Element) row).getChildText("IS_ENABLED"));
		}
		return metrics;
	}

	@Test
	void createsAndDeletesACustomizedMetricAndSwitchesTheMetricsActivation(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			Element create = new Element("request").setAttribute("id", "113").setAttribute("technology_id", "JE").setAttribute("is_list", "N")
					.setAttribute("reversed_threshold", "false").setAttribute("data_source", "API");
			create.addContent(new Element("indicator_name").setText("Queue depth"));
			create.addContent(new Element("explanation").setText("Messages waiting"));
			create.addContent(new Element("program").setText("depth.sh"));
			Element row = ask(create).getChild("row");
			assertEquals("30001", row.getChildText("INDICATOR_ID"));
			assertEquals("8", row.getChildText("GROUP_ID"));
			assertEquals("Queue depth", row.getChildText("INDICATOR_NAME"));
			assertEquals("UDF_REGULAR", row.getChildText("INDICATOR_TYPE"));
			assertEquals("[201:false, 202:false, 801:true, 30001:false]", metrics("-99").toString());

			ask(new Element("request").setAttribute("id", "111").setAttribute("indicator_id", "30001"));
			assertEquals("[201:false, 202:false, 801:true]", metrics("-99").toString());

			ask(new Element("request").setAttribute("id", "119"));
			assertEquals("[201:false, 202:false, 801:false]", metrics("2").toString());
			ask(new Element("request").setAttribute("id", "120"));
			assertEquals("[201:true, 202:false, 801:false]", metrics("2").toString());
		} finally {
			listener.stop();
		}
	}
}
