package com.sydalia.alerts.settings.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.installers.instance.InstallerInstanceInformer;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.dbms.RunningListener;
import com.sydalia.shared.util.informer.InformerParameters;
import com.sydalia.shared.util.informer.InformerRequestor;

import java.nio.file.Path;

import org.jdom.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The REUSE-INSTANCE-ID notice that a remote instance's install sends for a recovered id (the
 * focal point's installation as the source, as ThinInstance sends it), told to the informer of a
 * running listener: the registration hands it to the main's alerts settings, which move the
 * previous id's metric settings and actions to the instance.
 */
class AlertsReuseInstanceIdNotificationTest {

	/** The instance ids of the table's rows, each with its metric, in the metrics' order. */
	private static String rows(String table, String prefix) throws Exception {
		// Only instances 2 and 3 are read, ordered by metric, so the string is stable, for example
		// "2:201 2:801".
		QueriesBuilder query = new QueriesBuilder("main", true);
		query.addFreeQuery("rows", "select " + prefix + "_INSTANCE_ID ID, " + prefix + "_INDICATOR_ID METRIC from " + table + " where "
				+ prefix + "_INSTANCE_ID in (2, 3) order by " + prefix + "_INDICATOR_ID", null);
		StringBuilder rows = new StringBuilder();
		for (Object row : query.sendRequestToFocal().getRootElement().getChild("rowset").getChildren("row")) {
			rows.append(((Element) row).getChildText("ID")).append(':').append(((Element) row).getChildText("METRIC")).append(' ');
		}
		// Trim drops the last space. No rows give an empty string.
		return rows.toString().trim();
	}

	@Test
	void movesThePreviousIdsSettingsAndActionsToTheInstance(@TempDir Path root) throws Exception {
		RunningListener listener = new RunningListener(root);
		try {
			// Before the notice, the metric settings belong to the previous id 2.
			assertEquals("2:201 2:801", rows("MN_PUIS_INDICATOR_SETTINGS", "PUIS"));
			// Instance 3 is the source, installation 1 is the focal point's, and 2 is the previous
			// id being reused.
			InformerParameters notice = InstallerInstanceInformer.getParameters(DbInstance.loadById(3, true), DbInstallation.loadById(1, true),
					"REUSE-INSTANCE-ID", 2);
			// The assertions right after this expect the move to be done when send returns.
			notice.setSynchronized(true);
			InformerRequestor requestor = new InformerRequestor();
			requestor.addRequest(notice);
			requestor.send();
			assertEquals("3:201 3:801", rows("MN_PUIS_INDICATOR_SETTINGS", "PUIS"));
			// Actions move as well as metric settings.
			assertEquals("3:201", rows("MN_PUAS_ACTION_SETTINGS", "PUAS"));
		} finally {
			listener.stop();
		}
	}
}
