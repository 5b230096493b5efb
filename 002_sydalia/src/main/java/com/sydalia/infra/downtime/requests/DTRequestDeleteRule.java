/*
 * Deletes the rule described by the request's "rule" element for the requesting user, then
 * synchronizes the DB, all inside the monitor's critical section.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleGeneral;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestDeleteRule extends DTRequestWithMonitor {
	public void doWorkWithMonitor() throws PssInternalException {
		deleteRule();
	}
	
	/**
	 * Kept separate and protected so that DTRequestUpdateRule can run the delete step before its
	 * add step.
	 */
	protected void deleteRule() throws PssInternalException {
		Element ruleElement = m_input.getChild("rule");
		if(ruleElement == null)
			throw new InfraException(null,"rule element missing");

		DTRule rule = new DTRuleGeneral(ruleElement);
		rule.deleteFromDB(m_userId);
		rule.syncDb();
	}
}
