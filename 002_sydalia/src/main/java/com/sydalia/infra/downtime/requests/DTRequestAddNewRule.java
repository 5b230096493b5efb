/*
 * Adds a downtime rule from the request's "rule" element: the factory builds the concrete rule,
 * which is stored for the requesting user, has its calendar periods built, and is then
 * synchronized with the DB.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleFactory;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestAddNewRule extends DTRequestWithMonitor {
	public void doWorkWithMonitor() throws PssInternalException {
		Element ruleElement = m_input.getChild("rule");
		if(ruleElement == null)
			throw new InfraException(null,"rule element missing");

		// A missing "rule" element fails above, before any DB work starts.
		DTRule rule = (new DTRuleFactory(false)).getRule(ruleElement);
		rule.addToDB(m_userId);
		rule.buildAllCalendar(null);
		rule.syncDb();
	}
	
}
