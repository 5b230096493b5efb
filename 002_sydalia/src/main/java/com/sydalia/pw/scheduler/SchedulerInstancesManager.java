package com.sydalia.pw.scheduler;

import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Lists the monitored instances of a technology that a scheduled process (alarm) works on, one
 * row each (INSTANCE_ID, INSTANCE_NAME, SERVER_NAME, INSTALL_ID, PRODUCT_CODE, TECHNOLOGY,
 * COLLECTOR_INSTALLATION_ID, INTERVAL), and tells on which runs of the process an instance is due.
 */
public class SchedulerInstancesManager
{
	private static final String PW_PREDEFINED_QUERIES_FILE = "ps_pw_predefined_queries.xml";
	private static final String INSTANCE_ID = "INSTANCE_ID";
	private static final String INTERVAL = "INTERVAL";

	public static Document getInstances(String technology, String productCode, int alarmId)
			throws PssInternalException {
		return getInstances(technology, productCode, alarmId, false);
	}

	/**
	 * @param isSdk true for a technology added through the SDK, whose instances are kept apart
	 */
	public static Document getInstances(String technology, String productCode, int alarmId, boolean isSdk)
			throws PssInternalException {
		List<BindVariable> bindVars = new ArrayList<BindVariable>();
		bindVars.add(new BindVariable(1, technology, "string"));
		bindVars.add(new BindVariable(2, productCode, "string"));
		// The three binds fill marks 1 to 3 of the predefined query by position. The alarm id is
		// passed as text with the type "integer".
		bindVars.add(new BindVariable(3, String.valueOf(alarmId), "integer"));
		QueriesBuilder qb = new QueriesBuilder("pw", true);
		qb.addPreDefinedRequest("1000", isSdk ? "select_sdk_scheduler_instances" : "select_scheduler_instances",
				PW_PREDEFINED_QUERIES_FILE, null, null, bindVars);
		Document doc = qb.runRequestInFocal();
		XmlAnswer.checkNoErrorAllLevels(doc.getRootElement());
		return doc;
	}

	/**
	 * @return every how many runs of the process the instance is due, or -1 when the process
	 *         does not run on it (not listed, or no interval set)
	 */
	public static int getInstanceInterval(Document instances, int instanceId) {
		for (Element row : getRows(instances)) {
			// Ids are compared as trimmed text, so an INSTANCE_ID with leading zeros or a sign
			// does not match.
			if (String.valueOf(instanceId).equals(row.getChildTextTrim(INSTANCE_ID)))
				return getInterval(row);
		}
		return -1;
	}

	/**
	 * SQL Server purges the whole warehouse database at once: the interval of the given instance
	 * when it is listed, else that of the first instance listed.
	 */
	public static int getInstanceIntervalForSQLServer(Document instances, int instanceId) {
		int interval = getInstanceInterval(instances, instanceId);
		List<Element> rows = getRows(instances);
		// A listed instance with no interval also returns -1, so it falls back to the first row
		// too.
		if (interval == -1 && !rows.isEmpty())
			interval = getInterval(rows.get(0));
		return interval;
	}

	private static int getInterval(Element row) {
		String interval = row.getChildTextTrim(INTERVAL);
		// A missing, empty or non-positive interval means -1. A non-numeric one throws
		// NumberFormatException.
		if (interval == null || interval.length() == 0)
			return -1;
		int value = Integer.parseInt(interval);
		return value > 0 ? value : -1;
	}

	private static List<Element> getRows(Document instances) {
		List<Element> rows = new ArrayList<Element>();
		// A null document gives no rows, so both lookups return -1.
		if (instances == null)
			return rows;
		for (Element rowset : XmlUtility.getChildren(instances.getRootElement(), "rowset"))
			rows.addAll(XmlUtility.getChildren(rowset, "row"));
		return rows;
	}
}
