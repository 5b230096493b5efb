package com.sydalia.alerts.settings.attach;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.dbms.RunningListener;

import java.nio.file.Path;
import java.util.List;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The alerts attach of a node, as the alerts focal's installer runs it: it asks the node's warehouse for its metric definitions. */
class AlertsAttachTest {

	@Test
	void attachesTheMetricDefinitionsOfTheNode(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		// Both flags are static; the finally block clears them and stops the listener, so later
		// tests in the same JVM start without them.
		CommunicationForI3FP.inI3FP = true;
		CommunicationForI3FP.inMain = true;
		Logger.init();
		try {
			List<?> rows = new AttachManager("1", null).attach().getRootElement().getChild("rowset").getChildren("row");
			assertEquals(5, rows.size());
			// The node's fifth metric definition is expected to be Orders backlog.
			assertEquals("Orders backlog", ((Element) rows.get(4)).getChildText("INDICATOR_NAME"));
		} finally {
			CommunicationForI3FP.inI3FP = false;
			CommunicationForI3FP.inMain = false;
			listener.stop();
		}
	}
}
