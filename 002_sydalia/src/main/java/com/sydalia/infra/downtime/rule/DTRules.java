package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

/**
 * The downtime rules stored in the rules table, handled on behalf of a user.
 */
public class DTRules {

	private int m_userId;
	private LinkedList<DTRule> m_rules = new LinkedList<DTRule>();

	public DTRules(int userId) {
		m_userId = userId;
	}

	public void loadAll() throws PssInternalException {
		// GetRules takes no parameters.
		load("GetRules", null);
	}

	public void loadByInstance(String instanceId) throws PssInternalException {
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("instance-id"), instanceId);
		load("GetRulesByInstance", parms);
	}

	public void loadByTechnology(String technologyCode) throws PssInternalException {
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("technology-code"), technologyCode);
		load("GetRulesByTechnology", parms);
	}

	private void load(String queryName, Parameters parms) throws PssInternalException {
		DTRuleFactory factory = new DTRuleFactory(true);
		Element rowset = DTUtils.runQuery(queryName, parms).getChild("rowset");
		// Cleared only after the query returns, so a failed query keeps the rules already loaded.
		m_rules.clear();
		for (Object row : rowset.getChildren("row"))
			m_rules.add(factory.getRule((Element) row));
	}

	public Element toXML() {
		Element rules = new Element("rules");
		for (DTRule rule : m_rules)
			rules.addContent(rule.toXML());
		return rules;
	}

	/**
	 * Moves every rule by the offset: each is stored again with its moved times and its calendar
	 * is built again.
	 */
	public void updateOffest(long offsetMilliseconds) throws PssInternalException {
		for (DTRule rule : m_rules) {
			// The offset is wrapped as a DTTime of that many milliseconds.
			rule.updateOffest(new DTTime(offsetMilliseconds));
			// Deleted under its old id before addToDB takes a new one. After addToDB the old id is
			// gone, so this order matters.
			rule.deleteFromDB(m_userId);
			rule.addToDB(m_userId);
			// A null toTime builds the calendar as far ahead as history is kept.
			rule.buildAllCalendar(null);
			rule.syncDb();
		}
	}

	/**
	 * Extends the calendar of the rules of the proxy's instances, or of all rules when proxy is
	 * null, until toTime.
	 */
	public void updateCalendar(DTTime toTime, DbProxy proxy) throws PssInternalException {
		for (DTRule rule : m_rules) {
			// Each rule loads its instance to compare proxy ids. With proxy null, no instance is
			// loaded.
			if (proxy == null || DbInstance.loadById(rule.getInstanceId(), true).getProxy().getId() == proxy.getId())
				rule.updateCalendar(toTime);
		}
	}
}
