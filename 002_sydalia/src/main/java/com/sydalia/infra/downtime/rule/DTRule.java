package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.sync.core.SyncSingleTable;

import org.jdom.Element;

/**
 * A downtime rule of one instance, from its start time; the subclass gives its type, its own
 * fields and the periods it adds to the downtime calendar.
 */
public abstract class DTRule {

	protected String m_ruleId;
	protected int m_instanceId;
	protected DTTime m_startTime;

	public DTRule(Element in) throws PssInternalException {
		this(in, false);
	}

	/**
	 * @param general a rule of unknown type, read for its id and instance only
	 */
	protected DTRule(Element in, boolean general) throws PssInternalException {
		// A missing rule-id leaves m_ruleId null, and toXML then leaves it out.
		m_ruleId = in.getChildText("rule-id");
		m_instanceId = DTUtils.getSubElementInteger(in, "instance-id");
		// A general rule has no start time. So toXML, addToDB and buildAllCalendar need a rule
		// read with general false.
		if (!general)
			m_startTime = DTUtils.getSubElementDTTime(in, "start-time");
	}

	protected abstract String getRuleType();

	protected abstract String getAddQueryName();

	protected abstract void updateQueryParms(Parameters parms) throws PssInternalException;

	public abstract void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException;

	public abstract void updateCalendar(DTTime toTime) throws PssInternalException;

	public abstract void updateOffest(DTTime offset) throws PssInternalException;

	public String getRuleId() {
		return m_ruleId;
	}

	public int getInstanceId() {
		return m_instanceId;
	}

	public Element toXML() {
		Element main = new Element("rule");
		if (m_ruleId != null)
			main.addContent(new Element("rule-id").setText(m_ruleId));
		main.addContent(new Element("rule-type").setText(getRuleType()));
		main.addContent(new Element("instance-id").setText(String.valueOf(m_instanceId)));
		main.addContent(new Element("start-time").setText(m_startTime.toDBTime(false)));
		return main;
	}

	/**
	 * Stores the rule under a new rule id, by the user.
	 */
	public void addToDB(int userId) throws PssInternalException {
		// Each add takes a new id, replacing the one read from the element.
		m_ruleId = DTUtils.getRowColumn(DTUtils.runQuery("GetNewRuleId", null), "RULE_ID");
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"), m_ruleId);
		parms.setParameter(DTUtils.toDBName("rule-type"), getRuleType());
		parms.setParameter(DTUtils.toDBName("instance-id"), m_instanceId);
		parms.setParameter(DTUtils.toDBName("start-time"), m_startTime.toDBTime(false));
		parms.setParameter(DTUtils.toDBName("user-id"), userId);
		// Runs after the common parameters, so the subclass can add its own fields or set these
		// again.
		updateQueryParms(parms);
		DTUtils.runQuery(getAddQueryName(), parms);
	}

	/**
	 * Deletes the rule and its calendar periods.
	 */
	public void deleteFromDB(int userId) throws PssInternalException {
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"), m_ruleId);
		// Calendar periods go first, so no period stays without its rule if the second query
		// fails.
		DTUtils.runQuery("DeleteRuleCalendar", parms);
		DTUtils.runQuery("DeleteRule", parms);
	}

	/**
	 * Builds the rule's calendar from its start (the periods kept in the history days onward) until
	 * toTime, or as many days ahead as the calendar keeps history when toTime is null.
	 */
	public void buildAllCalendar(DTTime toTime) throws PssInternalException {
		buildCalendar(m_startTime, getBuildMaxTime(toTime));
	}

	protected DTTime getBuildMaxTime(DTTime toTime) throws PssInternalException {
		if (toTime != null)
			return toTime;
		// With no toTime, the limit is now plus the calendar's history time.
		return new DTTime(System.currentTimeMillis() + DTTime.getHistoryTime());
	}

	/**
	 * Copies the rules and calendar tables to the instance's proxy.
	 */
	public void syncDb() throws PssInternalException {
		// The instance's proxy gets both tables, the rules table before the calendar table.
		int proxyId = DbInstance.loadById(m_instanceId, true).getProxy().getId();
		new SyncSingleTable("PS_INDR_DOWNTIME_RULES", proxyId, true, true, true, false).sync();
		new SyncSingleTable("PS_INDC_DOWNTIME_CALENDAR", proxyId, true, false, true, true).sync();
	}
}
